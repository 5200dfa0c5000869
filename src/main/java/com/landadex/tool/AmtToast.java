/*
 * Shows Android toast messages through one shared instance, either with the platform's default
 * look or with a custom AmtToastView built from a position, a colour style and a size. The entry
 * points that take a context turn defaults or enum indices into a ToastParameter, copy its
 * position and offsets into instance fields, store a new view and the context, then post the text
 * to the main thread. The posted runnable calls showToast(String, int), which builds or reuses the
 * cached Toast, maps the stored position to a gravity and offsets, and shows it. Position,
 * offsets, view, context and the cached toast are shared fields, so each call overwrites what
 * earlier calls set.
 */
package com.landadex.tool;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class AmtToast {
    private static final String TAG = "AmtToast";
    private static final String AMT_TAG = " AMT_TAG ";
    /**
     * Null until setContext runs. Resource lookups and Toast creation read it when the toast is
     * shown.
     */
    private Context context;
    /**
     * Cached between shows and cleared by setToastView, so the next show builds a new Toast around
     * the current view.
     */
    private Toast toast;
    /**
     * Pixel offsets, applied only along the axes that the current position places against a screen
     * edge.
     */
    private int offsetX;
    private int offsetY;
    private final static boolean DEBUG_INFO = true;
    private static AmtToast mInstance = null;
    /**
     * When null, makeText falls back to the platform's own toast layout and later shows update the
     * text through the Toast itself.
     */
    private AmtToastView toastView;
    private final int TEXT_SIZE_SMALL = 10;
    private final int TEXT_SIZE_MEDIUM = 20;
    private final int TEXT_SIZE_LARGE = 30;
    private final int TOAST_SIZE_SMALL = 10;
    private final int TOAST_SIZE_MEDIUM = 20;
    private final int TOAST_SIZE_LARGE = 30;
    private final int DEFAULT_TEXT_SIZE = TEXT_SIZE_MEDIUM;
    private final int DEFAULT_TOAST_SIZE = TOAST_SIZE_MEDIUM;
    private final int COLOR_RED = Color.argb(255, 255, 0, 0);
    private final int COLOR_GREEN = Color.argb(255, 0, 255, 0);
    private final int COLOR_BLUE = Color.argb(255, 0, 0, 255);
    private final int COLOR_YELLOW = Color.argb(255, 255, 255, 0);
    private final int COLOR_PURPLE = Color.argb(255, 255, 0, 255);
    private final int COLOR_CYAN = Color.argb(255, 0, 255, 255);
    private final int COLOR_BLACK = Color.argb(255, 0, 0, 0);
    private final int COLOR_WHITE = Color.argb(255, 255, 255, 255);
    private final int COLOR_GRAY_16 = Color.argb(255, 22, 22, 22);
    private final int COLOR_GRAY_32 = Color.argb(255, 50, 50, 50);
    private final int COLOR_GRAY_64 = Color.argb(255, 100, 100, 100);
    private final int COLOR_GRAY_96 = Color.argb(255, 150, 150, 150);
    private final int COLOR_GRAY_128 = Color.argb(255, 296, 296, 296);
    private final int COLOR_GRAY_192 = Color.argb(255, 402, 402, 402);

    /**
     * Used for parameters built without an explicit position. It is separate from toastPosition,
     * which starts as CENTER_BOTTOM.
     */
    private Position DEFAULT_TOAST_POSITION = Position.CENTER;
    private Handler mMainThreadHandler;
    private int DEFAULT_BACKGROUND_COLOR = COLOR_GRAY_32;
    private int DEFAULT_TEXT_COLOR = COLOR_WHITE;
    public enum MyColor{
        RED, GREEN, BLUE, YELLOW, PURPLE, CYAN, BLACK, WHITE,  GRAY_32, GRAY_64, GRAY_96, GRAY_128, GRAY_192
    }
    /**
     * Ordinals are the inputPosition indices of the integer-based showToast, e.g. 0 is CENTER and
     * 8 is RIGHT_BOTTOM, so reordering these constants changes what callers' integers mean.
     */
    public enum Position{
        CENTER, CENTER_BOTTOM, CENTER_TOP, CENTER_LEFT, CENTER_RIGHT, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
    }

    /**
     * Ordinals are the inputStyle indices: 0 INFO, 1 ERROR, 2 DEBUG.
     */
    public enum MessageStyle{
        INFO, ERROR, DEBUG
    }
    /**
     * Ordinals are the inputSize indices: 0 SMALL, 1 MEDIUM, 2 LARGE.
     */
    public enum MessageSize{
        SMALL, MEDIUM, LARGE
    }
    /**
     * Holds ARGB ints for the text and background. The no-argument constructor reads the current
     * default colour fields of the enclosing instance.
     */
    class StyleColor{
        public int background;
        public int text;

        public StyleColor(int textColor, int backgroundColor){
            background = backgroundColor;
            text = textColor;
        }
        public StyleColor(){
            background = DEFAULT_BACKGROUND_COLOR;
            text = DEFAULT_TEXT_COLOR;
        }
    }
    /**
     * The two values are passed as they are to AmtToastView's setTextSize and setRadius.
     */
    class ToastSize{
        public int textSize;
        public int toastRadius;
        public ToastSize(int size, int radius){
            textSize = size;
            toastRadius = radius;
        }
        public ToastSize(){
            textSize = DEFAULT_TEXT_SIZE;
            toastRadius = DEFAULT_TOAST_SIZE;
        }
    }
    /**
     * The three-argument constructor leaves both offsets at 0.
     */
    class ToastParameter{
        public Position position;
        public StyleColor color;
        public ToastSize size;
        public int offsetX;
        public int offsetY;
        public ToastParameter(Position position, StyleColor color, ToastSize size){
            this.position = position;
            this.size = size;
            this.color = color;
        }
        public ToastParameter(Position position, StyleColor color, ToastSize size, int offsetX, int offsetY){
            this.position = position;
            this.size = size;
            this.color = color;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

    }
    private ToastParameter getToastParameter(){
        return new ToastParameter(DEFAULT_TOAST_POSITION, new StyleColor(), new ToastSize());
    }
    private ToastParameter getToastParameter(Position position, MessageStyle style, MessageSize size, int offsetX, int offsetY){
        return new ToastParameter(position, getStyleColor(style), getToastSize(size), offsetX, offsetY);
    }
    /**
     * Each style picks a text and background pair, e.g. ERROR gives black text on a red
     * background.
     */
    private StyleColor getStyleColor(MessageStyle style){
        StyleColor color;
        switch (style){
            case INFO:
                color = new StyleColor(COLOR_WHITE, COLOR_GRAY_64);
                break;
            case ERROR:
                color = new StyleColor(COLOR_BLACK, COLOR_RED);
                break;
            case DEBUG:
                color = new StyleColor(COLOR_BLACK, COLOR_WHITE);
                break;
            default:
                color = new StyleColor();
                break;
        }
        return color;
    }
    /**
     * Each size sets text size and radius to the same number, e.g. LARGE gives 30 and 30.
     */
    private ToastSize getToastSize(MessageSize sizeType){
        ToastSize toastSize;
        switch (sizeType){
            case SMALL:
                toastSize = new ToastSize(TEXT_SIZE_SMALL, TOAST_SIZE_SMALL);
                break;
            case MEDIUM:
                toastSize = new ToastSize(TEXT_SIZE_MEDIUM, TOAST_SIZE_MEDIUM);
                break;
            case LARGE:
                toastSize = new ToastSize(TEXT_SIZE_LARGE, TOAST_SIZE_LARGE);
                break;
            default:
                toastSize = new ToastSize();
                break;
        }
        return toastSize;
    }
    private static void LogInfo(String Str)
    {
    }
    /**
     * Writes at debug level, prefixed with the method name and line number read from frame 4 of
     * the current thread's stack trace.
     */
    private static void LogError(String Str)
    {
        Log.d(TAG, AMT_TAG +getMethodName(4)+" #"+getLineNumber(4)+" "+ Str);
    }
    /**
     * A level past the end of the stack trace throws ArrayIndexOutOfBoundsException.
     */
    private static String getMethodName(int level)
    {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[level].getMethodName();
    }
    private static int getLineNumber(int level){
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[level].getLineNumber();
    }
    /**
     * Creates the single instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static AmtToast getInstance(){
        if(mInstance == null){
            mInstance = new AmtToast();
        }
        return mInstance;
    }

    /**
     * Divisor for useDefaultOffset, which sets each offset to a twelfth of the screen size.
     */
    private final int offsetFactor = 12;
    private Position toastPosition = Position.CENTER_BOTTOM;
    /**
     * The handler is bound to the main looper, so posted runnables run on the UI thread whichever
     * thread calls showToast.
     */
    private AmtToast(){
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }
    private void postToMainThread(Runnable runnable) {
        if(mMainThreadHandler == null){
            LogError("mMainThreadHandler == null, return");
            return;
        }
        mMainThreadHandler.post(runnable);
    }
    /**
     * Uses the default parameters, so both offsets are 0.
     */
    public void showToast(Context context, String message){
        ToastParameter toastParameter = getToastParameter();
        showToast(context, message, toastParameter);
    }
    /**
     * Example: (4, 2, 1, 0, 50) gives CENTER_RIGHT, LARGE and ERROR. CENTER_RIGHT applies only the
     * x offset, so the 50 is stored but not used.
     */
    public void showToast(Context context, String message, int inputPosition, int inputSize, int inputStyle, int offsetX, int offsetY){

        // An index outside the Position, MessageSize or MessageStyle ranges throws,
        //  so the default values assigned below are kept in that case.
        Position position = DEFAULT_TOAST_POSITION;
        MessageSize size = MessageSize.MEDIUM;
        MessageStyle style = MessageStyle.INFO;
        try {
            // The lookups run in order. A bad size keeps the position already read, and the style
            // stays INFO even when its index is valid.
            position = Position.values()[inputPosition];
            size = MessageSize.values()[inputSize];
            style = MessageStyle.values()[inputStyle];
        } catch (Exception e){
            e.printStackTrace();
        }

        ToastParameter toastParameter = getToastParameter(position, style, size, offsetX, offsetY);
        showToast(context, message, toastParameter);
    }

    /**
     * Each call builds a fresh view and stores it through setToastView, which drops the cached
     * Toast.
     */
    private void showToast(Context context, String message, ToastParameter toast){
        // The application's context, as the instance and its view outlive any activity.
        context = context.getApplicationContext();
        // Writes the shared position and offsets before posting, so a later call made before the
        // runnable runs replaces them.
        setPosition(toast.position, toast.offsetX, toast.offsetY);

        AmtToastView tv = new AmtToastView(context);
        tv.setRadius(toast.size.toastRadius);
        tv.setTextSize(toast.size.textSize);
        tv.setBackgroundColor(toast.color.background);
        tv.setTextColor(toast.color.text);
        setToastView(tv);
        setContext(context);
        showToast(message);
    }
    public void setContext(Context context){
        this.context = context;
    }
    /**
     * Clearing the cached toast makes the next show build a Toast around this view instead of
     * updating the old one.
     */
    public void setToastView(AmtToastView view){
        toastView = view;
        toast = null;
    }
    /**
     * A null position falls back to CENTER_BOTTOM. The stored offsets are left unchanged.
     */
    public void setPosition(Position inputPosition){
        if(inputPosition != null){
            toastPosition = inputPosition;
        } else {
            toastPosition = Position.CENTER_BOTTOM;
        }
    }
    public void setPosition(Position inputPosition, int offsetX, int offsetY){
        if(inputPosition != null){
            toastPosition = inputPosition;
        } else {
            toastPosition = Position.CENTER_BOTTOM;
        }
        setOffset(offsetX, offsetY);
    }
    /**
     * Needs context set first. Example: a 1080 by 2400 pixel screen gives offsets 90 and 200.
     */
    private void useDefaultOffset(){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setOffset(dm.widthPixels/offsetFactor, dm.heightPixels/offsetFactor);
    }

    private void setOffset(int x, int y){
        offsetX = x;
        offsetY = y;
    }
    public void showToast(final String text){
        // The toast is shown from the main thread.
        // Everything the toast uses is read when the runnable runs on the main thread, not when it
        // is posted. A setter called in between changes what is shown.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Posted messages always use the short toast.
                showToast(text, Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     *
     * @param text String to toast.
     * @param duration 0 or 1. 0(Toast.LENGTH_SHORT) for short duration and 1(Toast.LENGTH_LONG) for long duration.
     */
    private Toast makeText(String text, int duration){
        // With a custom view the text is written into that shared view. Otherwise the platform
        // builds its own layout with the text.
        Toast toastTemp;
        if( toastView != null ){
            toastTemp = new Toast(context);
            toastView.setText(text);
            toastTemp.setDuration(duration);
            toastTemp.setView(toastView);
        } else {
            toastTemp = Toast.makeText(context, text, duration);
        }
        return toastTemp;
    }
    /**
     *
     * @param text String to toast.
     * @param duration 0 or 1. 0(Toast.LENGTH_SHORT) for short duration and 1(Toast.LENGTH_LONG) for long duration.
     */
    public void showToast(String text, int duration){
        // A cached toast is reused with only its duration and text updated. Gravity is applied
        // again below on every show.
        if(toast == null){
            toast = makeText(text, duration);
        } else {
            toast.setDuration(duration);
            if(toastView == null){
                toast.setText(text);
            } else {
                toastView.setText(text);
            }
        }

        // Every Position case sets the gravity. Offsets apply only away from a centred axis.
        // Example: CENTER_BOTTOM with offsets 90 and 200 calls
        // setGravity(CENTER_HORIZONTAL|BOTTOM, 0, 200), and CENTER applies no offset.
        int gravity = 0;
        int positionOffsetX = 0;
        int positionOffsetY = 0;
        switch (toastPosition){
            case CENTER:
                gravity = Gravity.CENTER;
                break;
            case CENTER_BOTTOM:
                gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                positionOffsetY = offsetY;
                break;
            case CENTER_TOP:
                gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                positionOffsetY = offsetY;
                break;
            case CENTER_LEFT:
                gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                positionOffsetX = offsetX;
                break;
            case CENTER_RIGHT:
                gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                positionOffsetX = offsetX;
                break;
            case LEFT_TOP:
                gravity = Gravity.TOP|Gravity.LEFT;
                positionOffsetX = offsetX;
                positionOffsetY = offsetY;
                break;
            case RIGHT_TOP:
                gravity = Gravity.TOP|Gravity.RIGHT;
                positionOffsetX = offsetX;
                positionOffsetY = offsetY;
                break;
            case LEFT_BOTTOM:
                gravity = Gravity.BOTTOM|Gravity.LEFT;
                positionOffsetX = offsetX;
                positionOffsetY = offsetY;
                break;
            case RIGHT_BOTTOM:
                gravity = Gravity.BOTTOM|Gravity.RIGHT;
                positionOffsetX = offsetX;
                positionOffsetY = offsetY;
                break;
        }

        toast.setGravity(gravity, positionOffsetX, positionOffsetY);
        toast.show();
    }
    public void showToast(int textId){
        showToast(textId, Toast.LENGTH_SHORT);
    }
    /**
     * If the lookup throws, for example because of an unknown id or a null context, the id's
     * digits are shown instead, e.g. 42 shows "42".
     */
    public void showToast(int textId, int duration){
        String text;
        try {
            text = context.getResources().getString(textId);
        } catch (Exception e) {
            text = String.valueOf(textId);
        }

        showToast(text, duration);

    }
    public void showToast(double doubleText){
        showToast(doubleText, Toast.LENGTH_SHORT);

    }
    /**
     * Whole values drop the decimal part: 3.0 shows "3" and 2.5 shows "2.5". NaN fails the
     * comparison and shows "NaN". So does 1e20, because Math.round caps at Long.MAX_VALUE, which
     * is not equal to 1e20, and it shows "1.0E20".
     */
    public void showToast(double doubleText, int duration){
        if (doubleText == Math.round(doubleText)){
            showToast(String.valueOf((long)(doubleText)), duration);
        } else {
            showToast(String.valueOf(doubleText), duration);
        }
    }

}
