package com.cylerex.inner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylerex.inner.overlay.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden screen-capture APIs; every path logs and returns null or zero
 * rather than throwing.
 */
public class JavaReflectionUtils {

    public static final String TAG = "screen";

    @Nullable
    public static Method getMethod(@Nullable Class<?> clazz, @Nullable String methodName, @Nullable Class<?>... paramType) {
        // A null class or name returns null, which lets callers chain lookups after a failed
        // Class.forName without checking.
        if (null != clazz && null != methodName) {
            // Public methods, including inherited ones, are tried first; the declared-methods pass
            // then picks up non-public ones on this class only.
            Method[] methods = clazz.getMethods();
            for (Method item : methods) {
                // The name match only gates the exact lookup; when an overload exists but the
                // parameter types differ, the exception is logged and the search continues.
                if (TextUtils.equals(item.getName(), methodName)) {
                    try {
                        Method ret = clazz.getMethod(methodName, paramType);
                        ret.setAccessible(true);
                        return ret;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
            methods = clazz.getDeclaredMethods();
            for (Method item : methods) {
                if (TextUtils.equals(item.getName(), methodName)) {
                    try {
                        Method ret = clazz.getDeclaredMethod(methodName, paramType);
                        ret.setAccessible(true);
                        return ret;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Token sources are tried in a fixed order: physical display, then a created display, then the
     * internal display. The first non-null result wins.
     */
    @Nullable
    public static IBinder getDisplayToken(Class<?> clazz) {
        IBinder ret = getPhysicalDisplayToken(clazz);
        Log.i(TAG, "getDisplayToken, getPhysicalDisplayToken:" + (null != ret));
        if (null != ret) {
            return ret;
        }
        ret = createDisplay(clazz);
        Log.i(TAG, "getDisplayToken, createDisplay:" + (null != ret));
        if (null != ret) {
            return ret;
        }
        ret = getInternalDisplayToken(clazz);
        Log.i(TAG, "getDisplayToken, getInternalDisplayToken:" + (null != ret));
        return ret;
    }

    @Nullable
    private static IBinder createDisplay(Class<?> clazz) {
        Method method = getMethod(clazz, "createDisplay", String.class, boolean.class);
        try {
            // The boolean flag passed to createDisplay depends on the SDK level, with the switch
            // after API 30.
            boolean b = Build.VERSION.SDK_INT <= 30;
            // The method is static, so the receiver is null.
            Object o = null == method ? null : method.invoke(null, "scrcpy", b);
            if (!(o instanceof IBinder)) {
                return null;
            }
            return (IBinder) o;
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private static IBinder getInternalDisplayToken(Class<?> clazz) {
        Method method = getMethod(clazz, "getInternalDisplayToken");
        try {
            Object o = null == method ? null : method.invoke(null);
            if (!(o instanceof IBinder)) {
                return null;
            }
            return (IBinder) o;
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private static IBinder getPhysicalDisplayToken(Class<?> clazz) {
        long id = getPhysicalDisplayId(clazz);
        Method method = getMethod(clazz, "getPhysicalDisplayToken", long.class);
        Object o = null;
        try {
            o = null == method ? null : method.invoke(null, id);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (o instanceof IBinder) {
            return (IBinder) o;
        }
        return null;
    }

    private static long getPhysicalDisplayId(Class<?> clazz) {
        // Falls back to id 0 when the id list is missing, empty or could not be fetched; otherwise
        // the first id is used.
        long defaultDisplayId = 0;
        Method method = getMethod(clazz, "getPhysicalDisplayIds");
        Object o = null;
        try {
            o = null == method ? null : method.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (o instanceof long[] && ((long[]) o).length > 0) {
            defaultDisplayId = ((long[]) o)[0];
        }
        return defaultDisplayId;
    }

    public static Bitmap screenshotQ(Context context) {
        return screenshotQ(getWidth(context), getHeight(context), true);
    }

    /**
     * Builds capture args for the display token, captures, then converts the buffer to a Bitmap.
     * Any failed step returns null.
     */
    public static Bitmap screenshotQ(int width, int height, boolean useIdentityTransform) {
        Class<?> clazz = null;
        try {
            // A missing class leaves clazz null; getMethod then returns null, so the chain ends
            // with a null token.
            clazz = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "screenshotQ, cls:" + (null != clazz));
        IBinder displayToken = getDisplayToken(clazz);
        Log.i(TAG, "screenshotQ, getDisplayToken:" + (null != displayToken));
        if (null == displayToken) {
            return null;
        }
        Object displayCaptureArgs = createBuilder(displayToken, width, height, useIdentityTransform);
        Log.i(TAG, "screenshotQ, createBuilder:" + (null != displayCaptureArgs));
        if (null == displayCaptureArgs) {
            return null;
        }
        Object screenshotBuffer = captureDisplay(clazz, displayCaptureArgs);
        Log.i(TAG, "screenshotQ, captureDisplay:" + (null != screenshotBuffer));
        if (null == screenshotBuffer) {
            return null;
        }
        Bitmap bm = asBitmap(screenshotBuffer);
        Log.i(TAG, "screenshotQ, asBitmap:" + (null != bm));
        return bm;
    }

    private static Bitmap asBitmap(Object screenshotBuffer) {
        // Looked up on the runtime class of the buffer because its type is only known through
        // reflection.
        Method method = getMethod(screenshotBuffer.getClass(), "asBitmap");
        try {
            Object o = null == method ? null : method.invoke(screenshotBuffer);
            if (!(o instanceof Bitmap)) {
                return null;
            }
            return (Bitmap) o;
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Object captureDisplay(Class<?> cls, Object displayCaptureArgs) {
        // The parameter type is taken from the built args object, so the overload must match its
        // exact runtime class.
        Method method = getMethod(cls, "captureDisplay", displayCaptureArgs.getClass());
        try {
            return null == method ? null : method.invoke(null, displayCaptureArgs);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Object createBuilder(@NonNull IBinder displayToken, int width, int height, boolean useIdentityTransform) {
        try {
            Class<?> clazzDisplayCaptureArgs = Class.forName("android.view.SurfaceControl$DisplayCaptureArgs$Builder");
            Object builder = clazzDisplayCaptureArgs.getConstructor(IBinder.class).newInstance(displayToken);

            // Size and identity-transform setters are optional; when absent the builder keeps its
            // own defaults, but build is required.
            Method methodSetSize = getMethod(clazzDisplayCaptureArgs, "setSize", int.class, int.class);
            if (null != methodSetSize) {
                methodSetSize.invoke(builder, width, height);
            }
            Method methodSetUseIdentityTransform = getMethod(clazzDisplayCaptureArgs, "setUseIdentityTransform", boolean.class);
            if (null != methodSetUseIdentityTransform) {
                methodSetUseIdentityTransform.invoke(builder, useIdentityTransform);
            }
            Method methodBuild = getMethod(clazzDisplayCaptureArgs, "build");
            if (null == methodBuild) {
                return null;
            }
            return methodBuild.invoke(builder);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap screenshotLow(Context context) {
        return screenshotLow(getWidth(context), getHeight(context));
    }

    /**
     * Older capture path that expects a static screenshot(int, int) returning a Bitmap directly.
     */
    public static Bitmap screenshotLow(int width, int height) {
        Class<?> cls = null;
        try {
            cls = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "screenshotLow, cls:" + (null != cls));
        Method method = getMethod(cls, "screenshot", int.class, int.class);
        Log.i(TAG, "screenshotLow, method:" + (null != method));
        if (null == method) {
            return null;
        }
        method.setAccessible(true);
        try {
            final Object bmObj = method.invoke(null, width, height);
            Log.i(TAG, "screenshotLow, bmObj:" + (null != bmObj));
            if (!(bmObj instanceof Bitmap)) {
                return null;
            }
            return (Bitmap) bmObj;
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getStatusBarHeight(Context context) {
        try {
            // A missing resource id makes getDimension throw; that is caught and 0 is returned.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return (int) context.getResources().getDimension(resourceId);
        } catch (Exception e) {
            /* ignore */
        }
        return 0;
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Captures the full screen through a helper class that exists only in one specific host
     * package.
     */
    public static Bitmap screenshotSmartPanel(Context context) {
        Class<?> clazzScreenshotHelper = null;
        try {
            clazzScreenshotHelper = Class.forName("com.transsion.smartpanel.utils.ScreenshotHelper");
        } catch (ClassNotFoundException e) {
            // Outside that package a missing helper is expected, so the method returns quietly
            // without logging.
            if (!"com.transsion.smartpanel".equals(context.getPackageName())) {
                return null;
            }
            e.printStackTrace();
            Log.e(TAG, "ClassNotFoundException.", e);
        }

        if (null == clazzScreenshotHelper) {
            Log.e(TAG, "screenshotSmartPanel, ScreenshotHelper is null.");
            return null;
        }

        Method getInstance = getMethod(clazzScreenshotHelper, "getInstance");
        if (null == getInstance) {
            Log.e(TAG, "screenshotSmartPanel, getInstance is null.");
            return null;
        }

        Method takeScreenshot = getMethod(clazzScreenshotHelper, "takeScreenshot", Context.class, Rect.class);
        if (null == takeScreenshot) {
            Log.e(TAG, "screenshotSmartPanel, takeScreenshot is null.");
            return null;
        }
        try {
            Object screenshotHelper = getInstance.invoke(null);
            // The helper is a singleton from getInstance, and the capture area is the whole
            // display from toRect.
            Object bmObj = takeScreenshot.invoke(screenshotHelper, context, toRect(context));
            Log.i(TAG, "screenshotSmartPanel, bmObj is Bitmap:" + (bmObj instanceof Bitmap));
            if (!(bmObj instanceof Bitmap)) {
                return null;
            }
            return (Bitmap) bmObj;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "invoke failed.", e);
        }
        return null;
    }

    /**
     * Covers the full display in pixels, for example 0,0 to 1080,2400 on a 1080x2400 screen.
     */
    private static Rect toRect(Context context) {
        return new Rect(0, 0, getWidth(context), getHeight(context));
    }
}
