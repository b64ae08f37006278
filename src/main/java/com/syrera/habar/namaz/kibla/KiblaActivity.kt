/*
 * Shows a compass arrow toward the Kibla coordinates and a countdown to the nearest prayer time. A
 * location fix from HabarLocationManager goes to updateCompass, which sets the arrow's bearing.
 * The same fix has NamazManager recalculate the prayer times and restarts the one-second countdown
 * timer. Sensor events build a rotation matrix, and its azimuth is smoothed by KiblaInterpolator,
 * limited by WaiterThread to one update per 30 ms, and animated onto the compass dial.
 * currentDegree and currentDegreeKibla hold the last rotations, so each animation starts where the
 * previous one ended. The companion picks Russian plural word forms for hours, minutes and
 * seconds.
 */
package com.syrera.habar.namaz.kibla

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.namaz.NamazManager
import com.syrera.habar.rest.models.NamazesDaily

import kotlinx.android.synthetic.main.activity_kibla.*

import java.util.Date
import java.util.LinkedList
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription

class KiblaActivity : BaseActivity(), SensorEventListener {

    private val namazManager: NamazManager
    private val locationManager: HabarLocationManager

    /**
     * Null until NamazManager has times to return; updateTimeTextView dereferences it, so the
     * countdown timer is started only while it is non-null.
     */
    private var namazes: NamazesDaily? = null
    private val date = Date()
    private var subscription: Subscription? = null
    private var timerSubscription: Subscription? = null

    private var mAccelerometer: Sensor? = null
    private var mMagnetometer: Sensor? = null
    private var mGravity: Sensor? = null
    private var gData = FloatArray(3) // gravity or accelerometer
    private var mData = FloatArray(3) // magnetometer
    // Rotation data
    private val rMat = FloatArray(9)
    /**
     * Filled by getRotationMatrix together with rMat, but only rMat is read afterwards.
     */
    private val iMat = FloatArray(9)
    internal var orientation = FloatArray(3)

    private var hasAccelerometer = false
    private var hasMagnetometer = false

    /**
     * Last rotation applied to the compass dial, stored as the negated azimuth; it is the start
     * angle of the next dial animation.
     */
    private var currentDegree = 0f
    /**
     * Last smoothed azimuth that caused a redraw; changes of 1 degree or less against it are
     * ignored.
     */
    private var prevAzimuth: Float = 0f
    /**
     * Start angle for the next arrow animation in updateCompass.
     */
    private var currentDegreeKibla = 0f // For Kibla Arrow
    private var arrowDefaultDegree = 0f// угол поворота в исходной позиции

    private val mSensorManager by lazy {
        getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    private val kiblaInterpolator = KiblaInterpolator()
    private val waiterThread = WaiterThread()
    private var location: Location? = null

    /**
     * Loads the times NamazManager already holds before any location arrives, so the countdown can
     * appear before the first fix.
     */
    init {
        namazManager = NamazManager.getInstance()
        locationManager = HabarLocationManager.getInstance()
        namazes = namazManager.getActualNamazes(false)
    }

    override fun getResId(): Int {
        return R.layout.activity_kibla
    }

    /**
     * Requests the location first, then starts the countdown with whatever times init loaded, then
     * looks up the three sensors that onResume registers and starts the throttling thread.
     */
    override fun initViews() {
        getDirection()

        date.hours = 23

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        initNamazTimer()

        mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        waiterThread.start()
    }

    /**
     * Cancels and forgets any previous timer first, so repeated calls from initViews and from each
     * location fix never leave two timers writing the text.
     */
    private fun initNamazTimer() {
        timerSubscription?.let {
            it.unsubscribe()
            subscriptions.remove(it)
        }
        timerSubscription = null
        // Without times, the countdown row is hidden and the error message is shown instead.
        if (namazes != null) {
            val timer = Observable.interval(1, 1, TimeUnit.SECONDS)
                    .compose(this.applySchedulers())
                    .subscribe { updateTimeTextView() }
            subscriptions.add(timer)
            timerSubscription = timer
            llNearestNamazTime.visibility = View.VISIBLE
            tvErrorMsg.visibility = View.INVISIBLE
        } else {
            llNearestNamazTime.visibility = View.INVISIBLE
            tvErrorMsg.visibility = View.VISIBLE
        }
    }

    /**
     * On each location it points the arrow, recalculates prayer times for that position, reloads
     * them and restarts the timer; a null location or an error only shows a message.
     */
    private fun getDirection() {
        subscription = locationManager.getLocation(this).subscribe({ location ->
            if (location != null) {
                this.location = location
                updateCompass(location.longitude, location.latitude)
                namazManager.calculateNamazes(location.latitude, location.longitude)
                namazes = namazManager.getActualNamazes(false)
                initNamazTimer()
            } else {
                showMessage(R.string.GeopositionRequired)
            }
        }) { e -> showMessage(e.localizedMessage) }
    }

    /**
     * Gravity and accelerometer are both registered; both write gData, and onSensorChanged handles
     * whichever arrives.
     */
    override fun onResume() {
        super.onResume()
        mSensorManager.registerListener(this, mGravity, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * This single call removes the activity from all three sensors at once.
     */
    override fun onPause() {
        super.onPause()
        // to stop the listener
        mSensorManager.unregisterListener(this)
    }

    /**
     * Setting isStopped ends WaiterThread's loop after its current 30 ms sleep.
     */
    override fun onDestroy() {
        super.onDestroy()
        waiterThread.isStopped = true
        if (subscription != null) {
            subscription!!.unsubscribe()
        }
        subscription = null
    }

    /**
     * The bearing runs from the device location to the Kibla point; LatLng takes latitude first,
     * so the Y constant is used as latitude and X as longitude.
     */
    private fun updateCompass(longitude: Double, latitude: Double) {
        val compareLatLng = LatLng(latitude, longitude)
        val kiblaLatLng = LatLng(Constants.KIBLA_COORD_Y, Constants.KIBLA_COORD_X)
        var heading = SphericalUtil.computeHeading(compareLatLng, kiblaLatLng)

        // computeHeading returns -180..180 degrees, and this maps it into 0..360; for example -45
        // becomes 315, and 0 becomes 360.
        if (heading <= 0) {
            heading += 360.0
        }

        // Example: a heading of 315 gives toDegree 405, and arrowDefaultDegree is then 405 - 360 -
        // 90 = -45.
        val toDegree = heading.toFloat() + 90

        arrowDefaultDegree = toDegree - 360f - 90

        // The arrow rotates about its own centre from its last angle to toDegree over 210 ms, and
        // fillAfter keeps it at the end angle instead of snapping back.
        val ra = RotateAnimation(
                currentDegreeKibla,
                toDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)

        currentDegreeKibla = toDegree + currentDegree    // принимаем за ноль текущее положение телефона

        ra.duration = 210
        ra.fillAfter = true

        kiblaArrowImageView.startAnimation(ra)

        // The title shows the rounded bearing, for example 315 for the heading above.
        toolbar.title = getString(R.string.KiblaTitle) + " " + Math.round(heading) + "\u00B0"
    }

    /**
     * The values are cloned because the event object and its array belong to the sensor framework
     * and may be reused between callbacks.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                gData = event.values.clone()
                hasAccelerometer = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                mData = event.values.clone()
                hasMagnetometer = true
            }
            Sensor.TYPE_GRAVITY -> gData = event.values.clone()
            else -> return
        }

        // The rotation matrix needs both vectors. Gravity readings never set hasAccelerometer, so one
        // accelerometer reading must arrive first. After that, gravity readings may overwrite
        // gData.
        if (!hasMagnetometer || !hasAccelerometer) {
            return//continue until have all the data
        }
        if (!waiterThread.canUpdate()) {
            return//wait until allowed to recalculate
        }
        // getRotationMatrix returns false when it cannot build a matrix from the two vectors, and
        // the event is then dropped.
        if (SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
            var azimuth = Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0].toDouble()).toFloat()
            // Element 0 of getOrientation is the azimuth in radians, -π..π; after conversion,
            // adding 360 and truncating before the modulo gives whole degrees 0..359, so -30.7
            // becomes 329.
            azimuth = ((azimuth + 360).toInt() % 360).toFloat()
            kiblaInterpolator.addAngle(azimuth)
            azimuth = kiblaInterpolator.interpolatedAngle.toFloat()

            // Only changes of more than 1 degree redraw the dial, which hides small sensor jitter.
            if (Math.abs(azimuth - prevAzimuth) > 1) {
                prevAzimuth = azimuth
                // The dial turns opposite to the device, so its markings keep their direction
                // while the phone rotates.
                azimuth = -azimuth
                val ra = RotateAnimation(currentDegree, azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f)
                ra.duration = 210
                ra.fillAfter = true
                kiblaCompass.startAnimation(ra)
                val heading = arrowDefaultDegree + (Math.abs(currentDegree))
                var sign = 0
                if (heading < 0) {
                    sign = -1
                } else if (java.lang.Float.compare(heading, 0.0f) == 0) {
                    sign = 0
                } else if (heading > 0) {
                    sign = 1
                }

                // The negated value is stored so the next dial animation starts where this one
                // ends.
                currentDegree = azimuth
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, i: Int) {}

    /**
     * Runs once a second only while namazes is non-null, which initNamazTimer checks before
     * starting the timer.
     */
    private fun updateTimeTextView() {
        val namaz = NamazManager.getClosestNamaz(namazes!!, System.currentTimeMillis())

        val now = Date().time
        var diff = namaz.date.time - now

        val MILLI_TO_HOUR = 1000 * 60 * 60
        val MILLI_TO_MINUTE = 1000 * 60
        val MILLI_TO_SECOND = 1000

        val MAGIC_NUMBER_FOR_TEXT_CHANGE = 10

        // Keeps the difference below 24 hours and then splits it; for example 3,725,000 ms gives 1
        // h, 2 min and 5 s, shown as "01 : 02 : 05 " because of the spaced format.
        diff %= (24 * MILLI_TO_HOUR).toLong()
        val hour = diff / MILLI_TO_HOUR
        diff %= MILLI_TO_HOUR.toLong()
        val min = diff / MILLI_TO_MINUTE
        diff %= MILLI_TO_MINUTE.toLong()
        val sec = diff / MILLI_TO_SECOND

        // Values below 10 get a leading zero, so each field shows two digits.
        kiblaCloserTime.text = String.format("%s %s %s %s %s %s",
                if (hour < MAGIC_NUMBER_FOR_TEXT_CHANGE) "0$hour" else hour, ":",
                if (min < MAGIC_NUMBER_FOR_TEXT_CHANGE) "0$min" else min, ":",
                if (sec < MAGIC_NUMBER_FOR_TEXT_CHANGE) "0$sec" else sec, "")
    }

    override fun isTranslucent(): Boolean {
        return false
    }

    // Smooths the azimuth by averaging the last readings
    inner class KiblaInterpolator {
        /**
         * Holds at most this many readings, newest first.
         */
        private val MAX_LENGTH = 10
        private val angles = LinkedList<Float>()

        /**
         * Inserts at the head and drops from the tail, so once more than 10 are held the oldest
         * reading falls out.
         */
        fun addAngle(pAngle: Float) {
            angles.add(0, pAngle)
            while (angles.size > MAX_LENGTH) {
                angles.removeAt(MAX_LENGTH)
            }
        }

        val interpolatedAngle: Int
            get() {
                // Angles wrap, so they are averaged as unit vectors: for 350 and 10 the sines
                // cancel and atan2 gives 0, where a plain average would give 180.
                var sumSin = 0.0
                var sumCos = 0.0
                for (f in angles) {
                    sumSin += Math.sin(Math.toRadians(f.toDouble()))
                    sumCos += Math.cos(Math.toRadians(f.toDouble()))
                }
                // This is the circular mean of the stored angles, rounded into 0..359. addAngle
                // always runs before it is read, so the list is never empty.
                val mean = Math.toDegrees(Math.atan2(sumSin, sumCos))
                // Adding 360 before the modulo maps negative means, such as -20, to 340.
                return ((Math.round(mean) + 360) % 360).toInt()
            }
    }

    // Allows a compass update at most once every 30 ms
    inner class WaiterThread : Thread() {
        /**
         * The loop sets this every 30 ms and canUpdate clears it, so sensor events between two
         * ticks are skipped.
         */
        private var allowCompassUpdate = false
        var isStopped = false

        /**
         * The flag is set only after a sleep, so the first update is possible about 30 ms after
         * start; an interrupt just sets the flag early.
         */
        override fun run() {
            super.run()
            while (!isStopped) {
                try {
                    sleep(30)
                } catch (pE: InterruptedException) {
                    pE.printStackTrace()
                }

                allowCompassUpdate = true
            }
        }

        /**
         * Returns true at most once per tick: the first caller after a tick consumes the flag, and
         * later callers get false until the next tick.
         */
        fun canUpdate(): Boolean {
            val result = allowCompassUpdate
            if (allowCompassUpdate) {
                allowCompassUpdate = false
            }
            return result
        }
    }

    companion object {

        /**
         * Picks the form by Russian plural rules. If the last two digits are 5..20 the third form
         * is used; otherwise a last digit of 1 takes the first form, 2..4 the second, and the rest
         * the third. For example 21 gives the first form, 12 the third and 23 the second.
         */
        fun getStringByHour(pValue: Long): String {
            val strings = arrayOf("час", "часа", "часов")
            val formatString: String
            val nNum = pValue % 100
            if (5 <= nNum && 20 >= nNum) {
                formatString = strings[2]
            } else {
                val nNum1 = nNum % 10
                formatString = if (nNum1 == 1L) {
                    strings[0]
                } else if (2 <= nNum1 && 4 >= nNum1) {
                    strings[1]
                } else {
                    strings[2]
                }
            }
            return formatString
        }

        /**
         * Same rules as getStringByHour, with the minute forms.
         */
        fun getStringByMinutes(pValue: Long): String {
            val strings = arrayOf("минута", "минуты", "минут")
            val formatString: String
            val nNum = pValue % 100
            if (5 <= nNum && 20 >= nNum) {
                formatString = strings[2]
            } else {
                val nNum1 = nNum % 10
                formatString = if (nNum1 == 1L) {
                    strings[0]
                } else if (2 <= nNum1 && 4 >= nNum1) {
                    strings[1]
                } else {
                    strings[2]
                }
            }
            return formatString
        }

        /**
         * Same rules as getStringByHour, with the second forms.
         */
        fun getStringBySec(pValue: Long): String {
            val strings = arrayOf("секунда", "секунды", "секунд")
            val formatString: String
            val nNum = pValue % 100
            if (5 <= nNum && 20 >= nNum) {
                formatString = strings[2]
            } else {
                val nNum1 = nNum % 10
                formatString = if (nNum1 == 1L) {
                    strings[0]
                } else if (2 <= nNum1 && 4 >= nNum1) {
                    strings[1]
                } else {
                    strings[2]
                }
            }
            return formatString
        }

    }
}
