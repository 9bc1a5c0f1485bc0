package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import host.DeviceContactsProvider;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

/**
 * Stands in for the device's launcher: Robolectric is the app's host here. It creates the
 * Application from the manifest, launches the launcher activity (SplashScreenActivity), lets it
 * route on as the code does, and for each screen it reaches prints the texts shown and writes a PNG
 * to target/start/. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        DeviceContactsProvider.register(); // the device's contacts and call log: empty
        System.out.println("Application: " + app.getClass().getName());
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Stops after five screens, or at a screen that starts nothing; a device launcher sets no
        // such limit.
        for (int step = 1; screen != null && step <= 5; step++)
        {
            show(screen, step);
            screen = next(app, screen);
        }
    }

    /** Waits for the screen's own routing and starts the activity it asked for, if any. */
    private static Activity next(Application app, Activity screen) throws Exception
    {
        if (screen instanceof SplashScreenActivity)
        {
            Field field = SplashScreenActivity.class.getDeclaredField("splashThread");
            field.setAccessible(true);
            ((Thread) field.get(screen)).join(5000);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity screen, int step) throws Exception
    {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        System.out.println("== Screen " + step + ": " + screen.getClass().getSimpleName());
        printTexts(root);
        // Drawn at a fixed 1080 by 1920 pixels, not at the screen size the host is set to.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, step + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
