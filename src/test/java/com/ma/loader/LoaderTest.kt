/*
 * Robolectric tests drive a Loader as a layout would, building it from attributes and measuring
 * it. They read its private animator list by reflection and step those animators to set fractions.
 * They check which style container is visible, where each child moves, and when animators are
 * replaced or stopped. They also check how Loader.Type values are restored from a Parcel.
 */
package com.ma.loader

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children
import com.ma.loader.Loader.Type.BALLS
import com.ma.loader.Loader.Type.CARDS
import com.ma.loader.Loader.Type.DEFAULT
import com.ma.loader.Loader.Type.HEARTS
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    /**
     * Each style's container id, used to find which one is visible.
     */
    private val containers = mapOf(
        DEFAULT to R.id.default_container,
        BALLS to R.id.balls_container,
        CARDS to R.id.cards_container,
        HEARTS to R.id.hearts_container
    )

    /**
     * An exact spec makes measure size the Loader at these pixels whatever its parent.
     */
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    // A Loader as a layout places it, with app:loader set when style is given, measured at 400x300.
    private fun loader(style: String? = null): Loader {
        val attributes = Robolectric.buildAttributeSet()
        style?.let { attributes.addAttribute(R.attr.loader, it) }
        return Loader(RuntimeEnvironment.getApplication(), attributes.build())
            .apply { measure(exactly(400), exactly(300)) }
    }

    /**
     * The types whose container is visible; exactly one is expected.
     */
    private fun Loader.shown() = containers.filterValues { findViewById<View>(it).visibility == View.VISIBLE }.keys

    /**
     * The private list is read by reflection, so renaming that field breaks every test using
     * animators().
     */
    @Suppress("UNCHECKED_CAST")
    private fun Loader.animators() = Loader::class.java.getDeclaredField("arrayValueAnimator")
        .apply { isAccessible = true }.get(this) as List<ValueAnimator>

    private fun Loader.children(container: Int) = findViewById<ViewGroup>(container).children.toList()

    @Test
    fun styleComesFromTheLoaderAttribute() {
        assertEquals(setOf(DEFAULT), loader().shown())
        assertEquals(setOf(BALLS), loader("balls").shown())
        assertEquals(setOf(CARDS), loader("cards").shown())
        assertEquals(setOf(HEARTS), loader("hearts").shown())
    }

    @Test
    fun loaderOutsideMinusOneToTwoFailsConstruction() {
        // A value of 7 makes the constructor throw, and the test pins this exact message.
        assertEquals("Shit happens", assertThrows(Exception::class.java) { loader("7") }.message)
    }

    @Test
    fun setLoaderTypeSwitchesStyleAndStopsTheOldAnimators() {
        val loader = loader("balls")
        // Copied, because the live list is emptied or replaced when the type changes.
        val old = loader.animators().toList()
        loader.setLoaderType(DEFAULT)
        assertEquals(setOf(DEFAULT), loader.shown())
        assertTrue(old.none { it.isStarted })
        loader.setLoaderType(HEARTS)
        assertEquals(setOf(HEARTS), loader.shown())
        // Hearts gets no animators until the next measure, which starts three.
        assertTrue(loader.animators().isEmpty())
        loader.measure(exactly(400), exactly(300))
        assertEquals(3, loader.animators().count { it.isStarted })
    }

    @Test
    fun ballGoesRoundTheRingAndEachTurnShowsTheNextBallAndColour() {
        val loader = loader("balls")
        val ring = loader.findViewById<Ring>(R.id.ring)
        val ball = loader.findViewById<ImageView>(R.id.ball)
        val sizes = listOf(ring.layoutParams.width, ring.layoutParams.height, ball.layoutParams.width, ball.layoutParams.height)
        // The ring is 66 px and the ball 30 px, in layout-param pixels.
        assertEquals(listOf(66, 66, 30, 30), sizes)
        val turn = loader.animators().single()
        turn.setCurrentFraction(0f)
        // At the start the ball sits 30 px above the centre, at the top of the ring.
        assertEquals(listOf(0f, -30f), listOf(ball.translationX, ball.translationY))
        // A third of the turn is 90 degrees after the accelerate-decelerate interpolator.
        turn.setCurrentFraction(1f / 3)
        // The interpolator gives 0.5 − cos(4π/3)/2 = 0.25 of a turn, which is 90°, so the ball is
        // 30 px to the left.
        assertEquals(-30f, ball.translationX, 0.01f)
        assertEquals(0f, ball.translationY, 0.01f)
        // The arc is read from the shadow canvas's record of drawArc calls, not from pixels.
        fun drawnArc() = Canvas(Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888))
            .also { ring.draw(it) }.let { shadowOf(it).getDrawnArc(0) }
        val arc = drawnArc()
        // The ring is drawn from the top, anticlockwise as the ball goes, up to the ball.
        assertEquals(270f, arc.startAngle)
        assertEquals(-90f, arc.sweepAngle, 0.01f)
        // The start showed the second ball; each turn shows the next.
        val balls = listOf(R.drawable.ic_ball_football, R.drawable.ic_ball_tennis, R.drawable.ic_ball_basket)
        val colours = listOf(R.color.football_color, R.color.tennis_color, R.color.basketball_color)
        for (i in 0..3) {
            // Each turn ending is simulated by calling every listener's onAnimationRepeat
            // directly, without running the animator.
            if (i > 0) turn.listeners.forEach { it.onAnimationRepeat(turn) }
            assertEquals(balls[i % 3], shadowOf(ball.drawable).createdFromResId)
            // At i = 3 the index wraps back to football through i % 3.
            assertEquals(loader.context.getColor(colours[i % 3]), drawnArc().paint.color)
        }
    }

    @Test
    fun cardsLiftByHalfTheRadiusOneAfterAnother() {
        val loader = loader("cards")
        val cards = loader.children(R.id.cards_container)
        val lifts = loader.animators()
        // The cards are staggered by 120 ms each.
        assertEquals(listOf(0L, 120L, 240L), lifts.map { it.startDelay })
        lifts.forEachIndexed { i, lift ->
            lift.setCurrentFraction(0.5f)
            // Halfway through, each card is at the top of its lift, 90 px up; at the end it is
            // back at rest.
            assertEquals(-90f, cards[i].translationY)
            lift.setCurrentFraction(1f)
            assertEquals(0f, cards[i].translationY)
        }
    }

    @Test
    fun heartsBeatOneAfterAnotherThenPause() {
        val loader = loader("hearts")
        val hearts = loader.children(R.id.hearts_container)
        val first = loader.animators().toList()
        // A layout pass measures more than once; each measure replaces the beats, not adds to them.
        loader.measure(exactly(400), exactly(300))
        val beats = loader.animators()
        assertTrue(first.none { it.isStarted })
        assertEquals(listOf(0L, 140L, 280L), beats.map { it.startDelay })
        beats.forEachIndexed { i, beat ->
            assertEquals(listOf(0f, 0f), listOf(hearts[i].scaleX, hearts[i].scaleY))
            // The peak: the decelerate interpolator turns this into half of 0 to 1 to 0.
            beat.setCurrentFraction(1 - sqrt(0.5f))
            // The decelerate curve maps t to 1 − (1 − t)², and (1 − t)² = 0.5 here, so the value
            // is the midpoint, scale 1.
            assertEquals(1f, hearts[i].scaleX, 0.01f)
            assertEquals(1f, hearts[i].scaleY, 0.01f)
            beat.end()
            // After ending, each beat is started again with a 700 ms delay, which is the pause
            // between rounds.
            assertEquals(700L, beat.startDelay)
            assertTrue(beat.isStarted)
        }
    }

    @Test
    fun visibilityConfigurationChangeOrDetachStopsEveryAnimator() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loader = loader("hearts")
        // Attached to a window, as an app places it; the attach itself stops the first ones.
        activity.setContentView(loader)
        val detach = { (loader.parent as ViewGroup).removeView(loader) }
        // Each change is checked in turn on the same attached loader.
        for (change in listOf({ loader.visibility = View.INVISIBLE }, { loader.dispatchConfigurationChanged(Configuration()) }, detach)) {
            // Re-measuring gives fresh running animators for each change to stop.
            loader.measure(exactly(400), exactly(300))
            val running = loader.animators().toList()
            change()
            // isNotEmpty keeps none from passing on an empty list.
            assertTrue(running.isNotEmpty() && running.none { it.isStarted })
            assertTrue(loader.animators().isEmpty())
        }
    }

    @Test
    fun eachTypeComesBackThroughAParcel() {
        val creators = mapOf(DEFAULT to DEFAULT.CREATOR, BALLS to BALLS.CREATOR, CARDS to CARDS.CREATOR, HEARTS to HEARTS.CREATOR)
        creators.forEach { (type, creator) ->
            val parcel = Parcel.obtain()
            (type as Parcelable).writeToParcel(parcel, 0)
            // The trailing 0 is read by the second createFromParcel, which is expected to return
            // null.
            parcel.writeInt(0)
            // Rewinds the parcel so reading starts at the first value written.
            parcel.setDataPosition(0)
            // The first read must return the same instance, not an equal copy.
            assertSame(type, creator.createFromParcel(parcel))
            assertNull(creator.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
