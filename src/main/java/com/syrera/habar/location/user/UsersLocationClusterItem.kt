/*
 * Binds a list row for a group of users. The row's cluster container is rendered to a bitmap at
 * its natural size, a pie with one equal slice per color is painted over that bitmap, and the
 * result becomes the container's background. The row then shows the group's name and a count equal
 * to the number of colors.
 */
package com.syrera.habar.location.user

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.maps.android.ui.SquareTextView
import com.syrera.habar.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class UsersLocationClusterItem(
    private val viewModel: UsersLocationClusterViewModel
) :
    Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val container =
            viewHolder.itemView.findViewById<FrameLayout>(R.id.view_cluster_point_container)
        val bitmap = makeIcon(container)
        val canvas = Canvas(bitmap)
        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // With 2 colors each slice spans 180 degrees, one starting at 0 and one at 180.
        val sectorAngle = 360f / viewModel.colors.size

        viewModel.colors.forEachIndexed { index, color ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                setColor(color)
            }
            canvas.drawArc(
                bounds,
                index * sectorAngle,
                sectorAngle,
                true,
                paint
            )
        }

        // As a background, the pie is drawn beneath the container's child views.
        viewHolder.itemView.findViewById<FrameLayout>(R.id.view_cluster_point_container).background =
            BitmapDrawable(viewHolder.itemView.context.resources, bitmap)

        viewHolder.itemView.findViewById<TextView>(R.id.li_user_geo_cluster_text_view_name).text =
            viewModel.name
        viewHolder.itemView.findViewById<SquareTextView>(R.id.amu_text).text =
            viewModel.colors.size.toString()
    }

    private fun makeIcon(container: View): Bitmap {
        // Measured with no size limit, the container reports the size its layout asks for; laying
        // it out at that size lets draw() fill a bitmap of exactly that size.
        val unspecMeasSpec = View.MeasureSpec.makeMeasureSpec(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        container.measure(unspecMeasSpec, unspecMeasSpec)
        val measuredWidth = container.measuredWidth
        val measuredHeight = container.measuredHeight
        container.layout(0, 0, measuredWidth, measuredHeight)
        val r = Bitmap.createBitmap(
            measuredWidth,
            measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        r.eraseColor(Color.TRANSPARENT)
        container.draw(Canvas(r))
        return r
    }

    override fun getLayout(): Int {
        return R.layout.li_user_geo_cluster
    }
}
