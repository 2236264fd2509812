/*
 * Provides a loading indicator view that inflates one layout holding four style containers
 * (default, balls, cards, hearts) and shows only the container for the current Type. The style
 * comes from the "loader" XML attribute at construction or from setLoaderType, and inflateLayout
 * switches container visibility. Animations are started from onMeasure, so each measure pass
 * restarts them for the current style. Every animator is kept in arrayValueAnimator, and
 * clearAllAnimation is run before a new style starts and on configuration, visibility or window
 * detachment changes.
 */
package com.ma.loader

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class Loader @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Each style is a singleton object that is also Parcelable, so a Type can be written into a
     * Parcel and read back as the same instance. The name is used only for logging here.
     */
    sealed class Type(val name: String) {

        object DEFAULT : Type("DEFAULT"), Parcelable {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<DEFAULT> = Creator()

            class Creator : Parcelable.Creator<DEFAULT> {
                // writeToParcel always writes 1, so a nonzero int gives back the singleton and a
                // zero yields null.
                override fun createFromParcel(source: Parcel): DEFAULT? =
                    if (source.readInt() != 0) DEFAULT else null

                override fun newArray(size: Int) = arrayOfNulls<DEFAULT>(size)
            }

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

        }

        object BALLS : Type("BALLS"), Parcelable {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<BALLS> = Creator()

            class Creator : Parcelable.Creator<BALLS> {
                override fun createFromParcel(source: Parcel): BALLS? =
                    if (source.readInt() != 0) BALLS else null

                override fun newArray(size: Int) = arrayOfNulls<BALLS>(size)
            }

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

        }

        object CARDS : Type("CARDS"), Parcelable {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<CARDS> = Creator()

            class Creator : Parcelable.Creator<CARDS> {
                override fun createFromParcel(source: Parcel): CARDS? =
                    if (source.readInt() != 0) CARDS else null

                override fun newArray(size: Int) = arrayOfNulls<CARDS>(size)
            }

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }
        }

        object HEARTS : Type("HEARTS"), Parcelable {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<HEARTS> = Creator()

            class Creator : Parcelable.Creator<HEARTS> {
                override fun createFromParcel(source: Parcel): HEARTS? =
                    if (source.readInt() != 0) HEARTS else null

                override fun newArray(size: Int) = arrayOfNulls<HEARTS>(size)
            }

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }
        }
    }

    /**
     * Size in pixels used for the ball's orbit and the cards' travel. It starts at 180 and is
     * replaced only in the BALLS branch of onMeasure, so the cards style uses 180 unless the balls
     * style was measured first.
     */
    private var radius: Long = 180
    private val arrayValueAnimator = arrayListOf<ValueAnimator>()
    /**
     * Kept after the first balls measure pass so that the ring and ball sizes are set only once,
     * even if later passes measure a different size.
     */
    private var ringParams: ConstraintLayout.LayoutParams? = null
    private var ballParams: ConstraintLayout.LayoutParams? = null
    private var viewType: Type = Type.DEFAULT

    /**
     * The styled attributes are read before inflation, and the TypedArray is recycled only after
     * its value has been used. A missing attribute gives -1, which maps to DEFAULT.
     */
    init {
        val ta: TypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.Loader)
        viewType = getLoaderType(ta.getInt(R.styleable.Loader_loader, -1))
        inflate(context, R.layout.loader, this)
        inflateLayout()
        ta.recycle()
    }

    // Maps the "loader" attribute value to a loader style
    private fun getLoaderType(styleValue: Int): Type =
        when (styleValue) {
            -1 -> Type.DEFAULT
            // Any value other than -1, 0, 1 or 2 throws, so construction fails for an unknown
            // attribute value.
            0 -> Type.BALLS
            1 -> Type.CARDS
            2 -> Type.HEARTS
            else -> {
                throw Exception("Shit happens")
            }
        }

    /**
     * Hides all four containers, including the default one that inflateLayout leaves untouched,
     * and stops the old animators before showing the new style. New animators are not started here
     * but by the next onMeasure.
     */
    fun setLoaderType(type: Type) {
        Log.i("LOADER_LIB", "setLoaderType: ${type.name}")
        viewType = type
        findViewById<ConstraintLayout>(R.id.balls_container).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.cards_container).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.hearts_container).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.default_container).apply {
            visibility = View.GONE
        }
        clearAllAnimation()
        inflateLayout()
    }

    /**
     * Listeners are removed before cancel because ValueAnimator.cancel also fires onAnimationEnd,
     * and the hearts listener would otherwise restart its animator straight after it was
     * cancelled.
     */
    private fun clearAllAnimation() {
        arrayValueAnimator.forEach {
            it.removeAllListeners()
            it.cancel()
        }
        arrayValueAnimator.clear()
    }

    /**
     * Only three containers are hidden here. The default container is made visible when chosen but
     * never hidden, so setLoaderType hides it separately.
     */
    private fun inflateLayout() {
        findViewById<ConstraintLayout>(R.id.balls_container).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.cards_container).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.hearts_container).apply {
            visibility = View.GONE
        }

        when (viewType) {
            Type.DEFAULT -> {
                Log.e("LOADER_LIB", "inflate default style")
                findViewById<ConstraintLayout>(R.id.default_container).apply {
                    visibility = View.VISIBLE
                }
            }
            Type.BALLS -> {
                Log.e("LOADER_LIB", "inflate balls style")
                findViewById<ConstraintLayout>(R.id.balls_container).apply {
                    visibility = View.VISIBLE
                }
            }
            Type.CARDS -> {
                Log.e("LOADER_LIB", "inflate cards style")
                findViewById<ConstraintLayout>(R.id.cards_container).apply {
                    visibility = View.VISIBLE
                }
            }
            Type.HEARTS -> {
                Log.e("LOADER_LIB", "inflate hearts style")
                findViewById<ConstraintLayout>(R.id.hearts_container).apply {
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only logs the layout pass and leaves positioning to ConstraintLayout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Log.i("LOADER_LIB", "call onLayout")
        Log.i("LOADER_LIB", "onLayout changed: $changed")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (viewType is Type.BALLS) {
            // The unit is 10% of the smaller measured side, truncated. For example, 400 x 600
            // gives root 40, so the ring is 88 px square, the ball is 40 px square and the orbit
            // radius is 40. A zero result, as in an unmeasured pass, skips the balls setup
            // entirely.
            val root = (min(measuredWidth, measuredHeight) * 0.1).toLong()
            if (root != 0L) {
                radius = root
                if (ringParams == null) {
                    (findViewById<Ring>(R.id.ring).layoutParams as ConstraintLayout.LayoutParams).apply {
                        width = (root * 2.2).roundToInt()
                        height = (root * 2.2).roundToInt()
                        ringParams = this
                    }
                    (findViewById<ImageView>(R.id.ball).layoutParams as ConstraintLayout.LayoutParams).apply {
                        width = root.toInt()
                        height = root.toInt()
                        ballParams = this
                    }
                    Log.e("LOADER_LIB", "measuredWidth = $measuredWidth")
                    Log.e("LOADER_LIB", "measuredHeight = $measuredHeight")
                    Log.e("LOADER_LIB", "root = $root")
                    Log.e("LOADER_LIB", "params.width = ${ringParams!!.width}")
                    Log.e("LOADER_LIB", "params.height = ${ringParams!!.height}")

                    // The layout params are assigned back to the views so that the new sizes take
                    // effect.
                    findViewById<Ring>(R.id.ring).layoutParams = ringParams
                    findViewById<ImageView>(R.id.ball).layoutParams = ballParams
                }
                // Runs on every non-zero measure pass, and each time the old animators are cleared
                // and a new one is started.
                moveBalls()
            }
        } else if (viewType is Type.CARDS) {
            moveCards()
        } else if (viewType is Type.HEARTS) {
            moveHearts()
        }
    }

    private fun moveBalls() {
        clearAllAnimation()
        val balls = arrayListOf(R.drawable.ic_ball_basket, R.drawable.ic_ball_football, R.drawable.ic_ball_tennis)
        val colors = arrayListOf(
            R.color.basketball_color,
            R.color.football_color,
            R.color.tennis_color
        )
        // One 1300 ms cycle sweeps the angle from 0 to 360 degrees and restarts from 0
        // indefinitely.
        ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            duration = 1300
            interpolator = AccelerateDecelerateInterpolator()
            // This counter is created anew on each moveBalls call and is captured by the listener.
            // It is shared by the start and repeat callbacks.
            var index = 0
            addUpdateListener {
                val value = (it.animatedValue as Float)
                findViewById<ImageView>(R.id.ball).rotation = value
                // The offset is (-r sin a, -r cos a). At 0 degrees the ball sits r above the
                // centre (0, -r), and at 90 degrees it sits r to the left (-r, 0).
                findViewById<ImageView>(R.id.ball).translationX =
                    (radius.toFloat() * (-sin(value.toRadian())).toFloat())
                findViewById<ImageView>(R.id.ball).translationY =
                    (radius.toFloat() * (-cos(value.toRadian())).toFloat())
                // The current angle is passed to the ring for both arguments.
                findViewById<Ring>(R.id.ring).update(
                    width = value,
                    height = value
                )
            }
            // Switch to the next ball and ring color on every turn
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                    findViewById<ImageView>(R.id.ball).apply {
                        setImageResource(balls[++index % balls.size])
                        this@Loader.findViewById<Ring>(R.id.ring)
                            .updateColor(colors[index % balls.size])

                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                // The counter is incremented before use, so the first turn shows balls[1] with
                // colors[1]. Each repeat then advances by one and wraps modulo 3.
                override fun onAnimationStart(animation: Animator) {
                    findViewById<ImageView>(R.id.ball).apply {
                        setImageResource(balls[++index % balls.size])
                        this@Loader.findViewById<Ring>(R.id.ring)
                            .updateColor(colors[index % balls.size])
                    }
                }
            })
            arrayValueAnimator.add(this)
            start()
        }
    }

    private fun moveCards() {
        clearAllAnimation()
        // Negative, so the cards move upward by half the radius. With the default 180 that is -90
        // px.
        val maxPath = radius.toFloat() / -2
        // Every child of the cards container gets its own animator, and each card is reset to its
        // resting position first.
        findViewById<ConstraintLayout>(R.id.cards_container).children.forEachIndexed { index, view ->
            view.translationY = 0f
            ValueAnimator.ofFloat(
                0f,
                maxPath,
                0f
            ).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                // Staggers the cards by 120 ms each, so the third card (index 2) waits 240 ms. The
                // delay applies only to the first start, not to the repeats.
                startDelay = (120 * index).toLong()
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { view.translationY = it.animatedValue as Float }
                arrayValueAnimator.add(this)
                start()
            }
        }
    }

    private fun moveHearts() {
        Log.i("LOADER_LIB", "moveHearts")
        clearAllAnimation()
        // Only ImageView children animate, and the index counts the hearts alone, so any other
        // children do not shift the stagger.
        findViewById<ConstraintLayout>(R.id.hearts_container).children.filter { it is ImageView }
            .forEachIndexed { index, view ->
                view.scaleX = 0f
                view.scaleY = 0f
                // Scales 0 to 1 to 0 over 840 ms. With repeatCount 1 it plays twice before
                // onAnimationEnd fires.
                ValueAnimator.ofFloat(0f, 1f, 0f).apply {
                    repeatCount = 1
                    // The initial stagger is 140 ms per heart. After the first run each animator
                    // restarts with a fixed 700 ms delay at its own end, so the offsets between
                    // hearts are kept.
                    startDelay = (140 * index).toLong()
                    duration = 840
                    interpolator = DecelerateInterpolator()
                    addUpdateListener {
                        val value = it.animatedValue as Float
                        view.scaleX = value
                        view.scaleY = value
                    }
                    // Restart with a pause after each beat
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            animation.apply {
                                startDelay = 700
                                start()
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }
                    })
                    arrayValueAnimator.add(this)
                    start()
                }
            }
    }

    /**
     * Clears the animators so that no animator keeps running across the configuration change. New
     * ones start on the next measure pass.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        clearAllAnimation()
    }

    /**
     * Runs for visibility changes of this view or any ancestor (changedView), and clears the
     * animators in every case, whether the view is being shown or hidden.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        clearAllAnimation()
        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * Cancels the animators so that none of them keeps updating views after the loader has left
     * the window.
     */
    override fun onDetachedFromWindow() {
        clearAllAnimation()
        super.onDetachedFromWindow()
    }
}

/**
 * Converts a degree angle to radians as a Double, so 90f gives about 1.5708.
 */
fun Float.toRadian() = Math.toRadians(toDouble())
