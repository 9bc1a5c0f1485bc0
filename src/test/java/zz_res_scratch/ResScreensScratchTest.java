package zz_res_scratch;

// Scratch run of the RES helper (not part of the project): shows every screen once. Deleted after use.

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResScreensScratchTest {
    interface Step { void run(MainActivity a) throws Exception; }

    @Test
    public void screens() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(a, "01-main");
        step(a, "02-contacts", x -> x.selectTab(R.id.nav_contacts));
        step(a, "03-messages", x -> x.selectTab(R.id.nav_messages));
        step(a, "04-history", x -> x.selectTab(R.id.nav_history));
        step(a, "05-more", x -> x.selectTab(R.id.nav_settings));
        step(a, "06-history2", x -> x.selectTab(R.id.nav_history));
        step(a, "07-drawer", x -> ((DrawerLayout) x.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START));
        step(a, "08-drawerclosed", x -> ((DrawerLayout) x.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false));
        String[] names = System.getProperty("res.screens", "").split(",");
        int n = 10;
        for (String cls : names) {
            if (cls.isEmpty()) continue;
            final Class<?> c = Class.forName(cls);
            step(a, (n++) + "-" + c.getSimpleName(), x -> x.showFragment2(c, null, null, c.getSimpleName(), null));
            step(a, (n++) + "-back", x -> x.onBackPressed());
        }
        step(a, "40-compose", x -> { Bundle b = new Bundle(); b.putBoolean("new", true); x.navigateToTab(R.id.nav_messages, b); });
    }

    private void step(MainActivity a, String name, Step s) {
        try {
            s.run(a);
            shot(a, name);
        } catch (Throwable t) {
            System.out.println("!! " + name + ": " + t);
            StackTraceElement[] st = t.getStackTrace();
            for (int i = 0; i < Math.min(12, st.length); i++) System.out.println("     at " + st[i]);
            Throwable c = t.getCause();
            if (c != null) { System.out.println("   cause " + c); for (int i = 0; i < Math.min(8, c.getStackTrace().length); i++) System.out.println("     at " + c.getStackTrace()[i]); }
        }
    }

    private static void shot(Activity screen, String name) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + name);
        texts(root, "   ");
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("/tmp/resshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(ind + ((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), ind);
    }
}
