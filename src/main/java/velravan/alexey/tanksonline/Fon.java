/*
 * Builds an animated menu backdrop inside its own FrameLayout, which the constructor inserts at
 * index 0 of the parent so it draws behind the parent's other children. The frame stacks a
 * background image, an optional tank that drives across the screen with a trailing footprint, and
 * an optional pool of explosion sprites that a timer drops at random spots with a sound. The tank
 * and explosion code reads the outer display size and frame, so those fields are set first and the
 * background is built first to stay at the bottom. remove() cancels the timers and animations and
 * detaches the frame; a CountDownTimer keeps firing until it is cancelled.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Фон с танками
 */
class Fon {
    private FrameLayout fonFrame;
    private ImageView kamoSetka;
    /**
     * Duration in milliseconds of the tank's first pass; later passes pick their own duration in
     * onAnimationRepeat.
     */
    private int midAnimationTime = 10000;
    private int displayW, displayH;
    /**
     * Copied from the constructor: runningTanks decides whether a tank is built, and exploisionFx
     * is checked again on every explosion tick.
     */
    private boolean runningTanks;
    private boolean exploisionFx;
    private AnimatedTank tank1;
    private AnimatedTank tank2;
    private Exploisions exploisions;
    private Context context;
    private Handler handler;

    public Fon(Context context, FrameLayout parentFonFrame, int displayW, int displayH, boolean runningTanks, boolean exploisionsFx) {
        this.context = context;
        this.displayW = displayW;
        this.displayH = displayH;
        this.runningTanks = runningTanks;
        this.exploisionFx = exploisionsFx;
        fonFrame = new FrameLayout(context);
        // The frame covers the full display size given by the caller, so every margin set below is
        // in that same pixel space.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(displayW, displayH);
        fonFrame.setLayoutParams(frameParams);
        // With a null parent nothing is attached, but all children are still created.
        if (parentFonFrame != null)
            parentFonFrame.addView(fonFrame, 0);
        // Built before anything else: BackGround inserts its image at index 0, and explosion
        // sprites later go in at index 1, just above it and below the tank views.
        new BackGround();
        if (this.runningTanks) {
            tank1 = new AnimatedTank();
        }
        // Five pooled sprites, each a square with side (displayH + displayW) / 7, e.g. 3000 / 7 =
        // 428 px for 1920x1080.
        if (exploisionsFx)
            exploisions = new Exploisions(5, (displayH + displayW) / 7);
    }


    /**
     * Полное удаление фона с родительского фрейма
     */
    void remove() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Each tank owns a CountDownTimer and repeating animations that would keep updating the
        // views if left running.
        if (tank1 != null) tank1.stopAnimations();
        if (tank2 != null) tank2.stopAnimations();
        // Children are cleared first, then the frame is taken out of whatever parent currently
        // holds it.
        fonFrame.removeAllViewsInLayout();
        if (fonFrame.getParent() != null)
            ((ViewGroup) fonFrame.getParent()).removeView(fonFrame);
        // Without this cancel, later ticks would add sprites back into the emptied frame for the
        // rest of the timer's long run.
        if (exploisions != null)
            exploisions.timer.cancel();
        System.out.println("Fon removed");
    }

    /**
     * класс фона
     */
    class BackGround {
        private ImageView backGround;

        /**
         * Loads fon2 scaled to the display, passing 90 as the last argument when the display is
         * wider than tall and 0 otherwise; index 0 puts it under everything else.
         */
        public BackGround() {
            backGround = new ImageView(context);
            if (displayW > displayH)
                backGround.setImageBitmap(UtilMetods.getBitmap(context, R.drawable.fon2, displayW, displayH, 90));
            else
                backGround.setImageBitmap(UtilMetods.getBitmap(context, R.drawable.fon2, displayW, displayH, 0));
            fonFrame.addView(backGround, 0);
        }

        /**
         * Only takes the image out of the frame; Fon.remove() clears it along with everything
         * else.
         */
        void remove() {
            fonFrame.removeView(backGround);
        }
    }

    /**
     * Постоянно появляющиеся взрывы
     */
    class Exploisions {
        /**
         * Sprites are reused round-robin: getAnimationDrawableExpl takes the head and puts it back
         * at the tail, so with five views each one is reused every fifth explosion.
         */
        private ConcurrentLinkedQueue<ImageView> exploisionsPool = new ConcurrentLinkedQueue<ImageView>();
        CountDownTimer timer;

        /**
         * Each sprite gets its own one-shot AnimationDrawable: 15 frames of 50 ms, then 7 frames
         * of 1500 ms, 750 + 10500 = 11250 ms in all, so a burst flashes fast and then lingers.
         */
        public Exploisions(int count, int explSizes) {
            for (int i = 0; i < count; i++) {
                AnimationDrawable animation = new AnimationDrawable();
                animation.setOneShot(true);
                animation.addFrame(getBitmapDrawable(R.drawable.expl1), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl2), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl3), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl4), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl5), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl6), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl7), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl8), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl9), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl10), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl11), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl12), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl13), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl14), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl15), 50);
                animation.addFrame(getBitmapDrawable(R.drawable.expl16), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl17), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl18), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl19), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl20), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl21), 1500);
                animation.addFrame(getBitmapDrawable(R.drawable.expl22), 1500);
                ImageView iv = new ImageView(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(explSizes, explSizes);
                iv.setLayoutParams(params);
                iv.setBackgroundDrawable(animation);
                exploisionsPool.add(iv);
            }
            // Ticks every 500 ms for 5000000 ms (about 83 minutes); onFinish is empty, so the
            // effect simply stops after that.
            timer = new CountDownTimer(5000000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Fires on about one tick in five, roughly one explosion every 2.5 s, and
                    // never while exploisionFx is false.
                    if (Math.random() < 0.2f && exploisionFx) {
                        // The sprite is stopped before it is moved, so the start below replays
                        // from the first frame even if its last burst is still lingering.
                        ImageView expl = exploisions.getAnimationDrawableExpl();
                        ((AnimationDrawable) expl.getBackground()).stop();
                        // A sprite joins the frame only on first use; index 1 keeps it above the
                        // background and below the tank views.
                        if (expl.getParent() == null)
                            fonFrame.addView(expl, 1);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) expl.getLayoutParams();
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        // The margins pick a random top-left corner inside the display, so the
                        // sprite may spill past the right or bottom edge.
                        params.leftMargin = (int) (displayW * Math.random());
                        params.topMargin = (int) (displayH * Math.random());
                        expl.setLayoutParams(params);
                        ((AnimationDrawable) expl.getBackground()).start();
                        // Plays the explosion sound through the application's shared sounds object
                        // once for each explosion shown.
                        TanksOnlineApp app = (TanksOnlineApp) context.getApplicationContext();
                        app.getSounds().tankExploision(1.0f, 0.5f);
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }


        /**
         * Casts the resource to BitmapDrawable, so a resource of another drawable type throws
         * ClassCastException.
         */
        private BitmapDrawable getBitmapDrawable(int expl) {
            return (BitmapDrawable) context.getResources().getDrawable(expl);
        }

        /**
         * Остановка всех анимаций
         */
        void stopAnimations() {
            // Calls getAnimationDrawableExpl size() times, which visits the whole pool once and
            // leaves its order unchanged.
            for (int i = 0; i < exploisionsPool.size(); i++) {
                ((AnimationDrawable) getAnimationDrawableExpl().getBackground()).stop();
            }
        }

        /**
         * Rotates the queue by returning the head and moving it to the tail. On an empty pool,
         * poll gives null and adding null to a ConcurrentLinkedQueue throws NullPointerException.
         */
        ImageView getAnimationDrawableExpl() {
            ImageView result = exploisionsPool.poll();
            exploisionsPool.add(result);
            return result;
        }
    }


    /**
     * Гоняющиеся танки
     */

    class AnimatedTank {
        private TranslateAnimation tankMoveAnimation;
        private RotateAnimation rotateAnimation;
        private ImageView tankHead;
        private ImageView tankFootPrint;
        private int animationTime = midAnimationTime;
        private CountDownTimer countDownTimer;
        /**
         * Tank sprite side: (displayH + displayH) / 5, rounded down to a multiple of 60 by integer
         * division, e.g. displayH 1080 gives 2160 / 5 = 432, 432 / 60 = 7, 7 * 60 = 420.
         */
        private int animSize = (displayH + displayH) / 5 / 60 * 60;
        /**
         * Footprint shift per step, animSize * 2 / 60; with 420 that is 14 px.
         */
        private int stepSize = animSize * 2 / 60;
        /**
         * Number of steps needed to cover displayW plus four sprite widths, e.g. (1920 + 1680) /
         * 14 = 257 on a 1920-wide display.
         */
        private int steps = (int) ((displayW + (animSize * 2 * 2.0f)) / (stepSize));
        /**
         * Holds the body and the head, so one TranslateAnimation moves both; its width of three
         * displays gives room for the translated drawing.
         */
        private FrameLayout tankWithAnimation = new FrameLayout(context);

        /**
         * Order matters: the footprint goes into fonFrame before the tank frame so the tank draws
         * over its trail, the body goes in before the head so the turret is on top, and movement
         * starts last because it uses tankFootPrint and tankHead.
         */
        public AnimatedTank() {
            {               //все анимации будет делать этот фрэйм
                FrameLayout.LayoutParams tankFrameLayoutParams = new FrameLayout.LayoutParams(displayW * 3, displayH);
                addFootPrint();
                // Random vertical lane in [0, displayH - animSize), shared with the footprint so
                // the trail lines up with the tank.
                int topMargin = (int) ((displayH - animSize) * Math.random());
                tankFrameLayoutParams.topMargin = topMargin;
                tankWithAnimation.setLayoutParams(tankFrameLayoutParams);
                fonFrame.addView(tankWithAnimation);

                FrameLayout.LayoutParams tFL = (FrameLayout.LayoutParams) tankFootPrint.getLayoutParams();
                tFL.topMargin = topMargin;
                tankFootPrint.setLayoutParams(tFL);
            }
            addBody();
            addHead();
            addTankMoveAnimation();
        }

        /**
         * Runs after addHead and replaces the head's rotation with one lasting 0.5 to 1.5 times
         * animationTime, sweeping from -90 to 90 degrees around the sprite centre and back;
         * rotateAnimation then refers to this one, which stopAnimations cancels.
         */
        private void addHeadRotateAnimation() {
            rotateAnimation = new RotateAnimation(-90, 90, animSize / 2, animSize / 2);
            rotateAnimation.setDuration((int) (animationTime * 0.5 + (animationTime * Math.random())));
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.REVERSE);
            tankHead.startAnimation(rotateAnimation);
        }

        private void addTankMoveAnimation() {
            // Slides the tank frame from x = displayW, just off the right edge, to -4 * animSize,
            // repeating forever at constant speed.
            tankMoveAnimation = new TranslateAnimation(displayW, -animSize * 4, 0, 0);
            tankMoveAnimation.setDuration(animationTime);
            tankMoveAnimation.setRepeatCount(Animation.INFINITE);
            tankWithAnimation.startAnimation(tankMoveAnimation);
            tankMoveAnimation.setInterpolator(new LinearInterpolator());
            addTankFootPrintAnimation();
            addHeadRotateAnimation();

            // Each repeat re-randomises the pass: a new duration of 5000 to 15000 ms, a restarted
            // movement, a fresh footprint timer matching that duration, and a new lane for both
            // the tank and its trail.
            tankMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animationTime = (int) (5000 + (10000 * Math.random()));
                    tankMoveAnimation.setDuration(animationTime);
                    tankWithAnimation.startAnimation(tankMoveAnimation);
                    // Time per footprint step is the pass duration times the share of the travel
                    // that one step covers, e.g. 10000 * 14 / 3600 ≈ 38 ms.
                    int cTime = (int) (animationTime * ((stepSize) / (displayW + (animSize * 2 * 2.0f))));
                    Log.d("Fon", "  stepSize:" + stepSize + "  stepTime:" + cTime);
                    // The previous pass's timer is cancelled so that two timers never move the
                    // same footprint.
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    countDownTimer = new CountDownTimer(animationTime, cTime) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            FrameLayout.LayoutParams footTankParams = ((FrameLayout.LayoutParams) tankFootPrint.getLayoutParams());
                            // millisUntilFinished / animationTime falls from 1 to 0, so the trail
                            // moves right to left in whole steps; with the numbers above, from
                            // -1386 + 14 * 257 = 2212 down to -1386.
                            footTankParams.leftMargin = (int) (-animSize * 3.3 + (stepSize * ((int) (steps * (millisUntilFinished * 1.0f / animationTime)))));
                            tankFootPrint.setLayoutParams(footTankParams);
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();
                    int topMargin = (int) ((displayH - animSize) * Math.random());
                    FrameLayout.LayoutParams tFMLP = (FrameLayout.LayoutParams) tankWithAnimation.getLayoutParams();
                    tFMLP.topMargin = topMargin;
                    tankWithAnimation.setLayoutParams(tFMLP);

                    tFMLP = (FrameLayout.LayoutParams) tankFootPrint.getLayoutParams();
                    tFMLP.topMargin = topMargin;
                    tankFootPrint.setLayoutParams(tFMLP);
                }
            });
        }

        private void addTankFootPrintAnimation() {
            // Same step timing as in the repeat handler, here for the first pass, which uses
            // midAnimationTime.
            int cTime = (int) (animationTime * ((stepSize) / (displayW + (animSize * 2 * 2.0f))));
            Log.d("Fon", "  stepSize:" + stepSize + "  stepTime:" + cTime);
            countDownTimer = new CountDownTimer(animationTime, cTime) {
                @Override
                public void onTick(long millisUntilFinished) {
                    FrameLayout.LayoutParams footTankParams = ((FrameLayout.LayoutParams) tankFootPrint.getLayoutParams());
                    footTankParams.leftMargin = (int) (-animSize * 3.3 + (stepSize * ((int) (steps * (millisUntilFinished * 1.0f / animationTime)))));
                    tankFootPrint.setLayoutParams(footTankParams);
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }

        /**
         * Cancels the footprint timer and both animations; the views stay until Fon.remove()
         * clears the frame.
         */
        void stopAnimations() {
            if (countDownTimer != null) countDownTimer.cancel();
            if (tankMoveAnimation != null) tankMoveAnimation.cancel();
            if (rotateAnimation != null) rotateAnimation.cancel();
        }

        private void addHead() {
            tankHead = new ImageView(context);
            tankHead.setImageResource(R.drawable.tank_head);
            // Added after the body so it draws on top; both are animSize squares at the frame's
            // top-left.
            tankWithAnimation.addView(tankHead, animSize, animSize);
            {           //дальше идет поворот головы
                rotateAnimation = new RotateAnimation(-90, 90, animSize / 2, animSize / 2);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // On each reversal, the sweep time is redrawn between 0.7 and 1.3 times
                        // animationTime.
                        rotateAnimation.setDuration((int) (animationTime * 0.7f + (animationTime * 0.6f * Math.random())));
                    }
                });
                rotateAnimation.setRepeatMode(Animation.REVERSE);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(animationTime);
                tankHead.startAnimation(rotateAnimation);
            }
        }

        private void addBody() {
            ImageView tankBody = new ImageView(context);
            tankBody.setImageResource(R.drawable.tank_body);
            tankWithAnimation.addView(tankBody, animSize, animSize);
        }

        private void addFootPrint() {
            tankFootPrint = new ImageView(context);
            tankFootPrint.setImageResource(R.drawable.tank_footprint);
            FrameLayout.LayoutParams fP = new FrameLayout.LayoutParams(animSize * 2, animSize);
            // Starts half a sprite past the right edge, out of view until the first timer tick
            // places it.
            fP.leftMargin = (int) (displayW + animSize * 0.5f);
            tankFootPrint.setLayoutParams(fP);
            fonFrame.addView(tankFootPrint);
        }


    }

}
