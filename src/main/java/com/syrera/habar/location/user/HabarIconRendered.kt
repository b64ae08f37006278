/*
 * Draws map markers for user locations with the clustering library: a lone user gets a marker with
 * their photo inside a ring tinted in their color, while two or more users get a pie with one
 * colored slice per user and the count on top. Each icon is a snapshot of one shared inflated view
 * taken through an IconGenerator, so the view is filled in first and snapshotted right after.
 * Photos load asynchronously with Glide, and the icon is replaced when the load ends, while clicks
 * are routed to the two callbacks passed in.
 */
package com.syrera.habar.location.user

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.syrera.habar.R
import com.syrera.habar.extensions.asDPtoPX

class HabarIconRendered(
    val context: Context,
    val map: GoogleMap,
    clusterManager: ClusterManager<UserClusterItem>,
    private val onMarkerClickListener: (viewModel: UsersLocationViewModel) -> Unit,
    private val onClusterClickListener: (cluster: Cluster<UserClusterItem>) -> Unit
) : DefaultClusterRenderer<UserClusterItem>(context, map, clusterManager) {

    /**
     * Last clicked item, used to find its marker so its info window can be opened.
     */
    private var latestSelectedPin: UserClusterItem? = null
    /**
     * Shared views assigned by the lazy generators below; every render rewrites them before
     * snapshotting, so they only hold the state of the latest render.
     */
    private var clusterView: View? = null
    private var clusterItemView: View? = null
    private var clusterItemImageView: ImageView? = null
    private var clusterItemImageBorderView: View? = null

    init {
        clusterManager.setOnClusterItemClickListener(object :
            ClusterManager.OnClusterItemClickListener<UserClusterItem> {
            override fun onClusterItemClick(item: UserClusterItem): Boolean {
                return this@HabarIconRendered.onClusterItemClick(
                    item
                )
            }
        })
        clusterManager.setOnClusterClickListener(object :
            ClusterManager.OnClusterClickListener<UserClusterItem> {
            override fun onClusterClick(cluster: Cluster<UserClusterItem>): Boolean {
                return this@HabarIconRendered.onClusterClick(
                    cluster
                )
            }
        })
    }

    /**
     * The icon generator used to build custom clusters.
     */
    private val iconClusterGenerator: IconGenerator by lazy {
        IconGenerator(context).apply {
            setBackground(null)
            val view =
                LayoutInflater.from(context).inflate(R.layout.view_cluster_point, null, false)
            // Kept so onBeforeClusterRendered can paint the pie as the background of the view into
            // which makeIcon(text) writes the count.
            clusterView = view.findViewById<View>(R.id.amu_text)
            setContentView(view)
        }
    }

    private val iconItemSelectedGenerator: IconGenerator by lazy {
        IconGenerator(context)
    }

    private val iconItemGenerator: IconGenerator by lazy {
        IconGenerator(context).apply {
            clusterItemView =
                LayoutInflater.from(context).inflate(R.layout.user_cluster_item, null)
            clusterItemImageView =
                clusterItemView?.findViewById<ImageView>(R.id.user_cluster_item_image)
            clusterItemImageBorderView =
                clusterItemView?.findViewById<View>(R.id.user_cluster_item_image_border)
            setContentView(clusterItemView)
            setBackground(null)
        }
    }

    init {
        // Build the generators up front so their views exist before the first render.
        iconItemGenerator
        iconItemSelectedGenerator
        // Forcing this one matters: clusterView is only assigned here, and onBeforeClusterRendered
        // sets its background before getClusterDescriptor first touches this generator, so a lazy
        // first touch would leave the first cluster without its pie.
        iconClusterGenerator
    }

    /**
     * A null cluster falls back to the library's rule; otherwise two users already form a cluster,
     * and a single user is drawn as its own marker.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<UserClusterItem>?): Boolean {
        return if (cluster != null) {
            cluster.size > 1
        } else {
            super.shouldRenderAsCluster(cluster)
        }
    }

    override fun onBeforeClusterItemRendered(
        item: UserClusterItem?,
        markerOptions: MarkerOptions?
    ) {
        // The first icon is a snapshot of the shared item view as the previous render left it;
        // onClusterItemRendered replaces it once the photo is ready.
        val bitmap = iconItemGenerator.makeIcon()
        markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    override fun onClusterItemRendered(clusterItem: UserClusterItem, marker: Marker) {
        marker.tag = clusterItem
        // Clears any Glide request tied to the shared image view before a new load starts.
        Glide.clear(clusterItemImageView)
        Glide.with(context)
            .load(clusterItem.viewModel.icon())
            .asBitmap()
            .override(40.asDPtoPX(), 40.asDPtoPX())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .placeholder(
                R.drawable.ic_person_24dp
            )
            .error(
                R.drawable.ic_person_24dp
            )
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap?,
                    glideAnimation: GlideAnimation<in Bitmap>?
                ) {
                    // The view must be updated before makeIcon, which snapshots it; that snapshot
                    // then becomes this marker's icon.
                    clusterItemImageView?.setImageBitmap(resource)
                    clusterItemImageBorderView?.backgroundTintList =
                            ColorStateList.valueOf(clusterItem.viewModel.color)
                    val bitmap = iconItemGenerator.makeIcon()
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }

                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    super.onLoadFailed(e, errorDrawable)
                    clusterItemImageBorderView?.backgroundTintList =
                            ColorStateList.valueOf(clusterItem.viewModel.color)
                    // errorDrawable is the person icon given to error(), so a failed load still
                    // yields a tinted ring with a default figure.
                    clusterItemImageView?.setImageDrawable(errorDrawable)
                    val bitmap = iconItemGenerator.makeIcon()
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
            })
    }

    override fun onBeforeClusterRendered(
        cluster: Cluster<UserClusterItem>,
        markerOptions: MarkerOptions
    ) {

        val bitmap = Bitmap.createBitmap(40.asDPtoPX(), 40.asDPtoPX(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // Equal slices: with 3 users sectorAngle is 120, so arcs start at 0, 120 and 240 degrees,
        // clockwise from the 3 o'clock position, each sweeping 120; useCenter true makes each one
        // a filled wedge.
        val sectorAngle = 360f / cluster.items.size

        cluster.items.forEachIndexed { index, clusterMarker ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = clusterMarker.viewModel.color
                style = Paint.Style.FILL
            }
            canvas.drawArc(
                bounds,
                index * sectorAngle,
                sectorAngle,
                true,
                paint
            )
        }
        // Must come before getClusterDescriptor, which snapshots this view together with the count
        // text.
        clusterView?.background = BitmapDrawable(context.resources, bitmap)
        markerOptions.icon(getClusterDescriptor(cluster))
    }

    private fun onClusterItemClick(clusterItem: UserClusterItem): Boolean {
        latestSelectedPin = clusterItem
        // Returning true below consumes the click, so the info window is opened here explicitly
        // for the marker getMarker finds for this item.
        getMarker(latestSelectedPin)?.showInfoWindow()
        onMarkerClickListener(clusterItem.viewModel)
        return true
    }

    private fun onClusterClick(cluster: Cluster<UserClusterItem>): Boolean {
        onClusterClickListener.invoke(cluster)
        return true
    }

    /**
     * Writes the count into the generator's text view and snapshots the layout, pie background
     * included.
     */
    private fun getClusterDescriptor(cluster: Cluster<UserClusterItem>): BitmapDescriptor? {
        return BitmapDescriptorFactory.fromBitmap(
            iconClusterGenerator.makeIcon(
                cluster.size.toString()
            )
        )
    }
}
