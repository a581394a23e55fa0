package com.lanviren.cloudscan;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. It starts the stub server, launches the
 * activity named by -Dactivity (SplashActivity by default), runs the services it starts, follows the
 * screens it opens (back to the opener, with its result, of one that finishes), clicks the views named
 * by -Dclick (resource ids, comma separated) one on each settled screen in turn, prints the texts on
 * the last screen and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the screen is laid out at the size of the PNG
public class Launch {
    @Test
    public void start() throws Exception {
        StubServer.start();
        String name = System.getProperty("activity", "com.lanviren.cloudscan.virusscan.splash.SplashActivity");
        String click = System.getProperty("click", "");
        String[] clicks = click.isEmpty() ? new String[0] : click.split(",");
        Activity activity = settle(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent())
                .setup().get());
        // the screens under the current one, with the starts that opened them
        Deque<Activity> back = new ArrayDeque<Activity>();
        Deque<IntentForResult> opened = new ArrayDeque<IntentForResult>();
        for (int screen = 0, next = 0; screen < 5 + 2 * clicks.length; screen++) {
            IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
            if (start != null && start.intent.getComponent() != null) {
                back.push(activity);
                opened.push(start);
                activity = settle(Robolectric.buildActivity(Class.forName(start.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), start.intent).setup().get());
            } else if (activity.isFinishing() && !back.isEmpty() && !back.peek().isFinishing()) {
                // the host goes back to the screen that opened this one, with the result it asked for
                start = opened.pop();
                if (start.requestCode >= 0) {
                    shadowOf(back.peek()).receiveResult(start.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                activity = settle(back.pop());
            } else if (next < clicks.length) {
                int id = activity.getResources().getIdentifier(clicks[next], "id", activity.getPackageName());
                View view = id == 0 ? null : activity.findViewById(id);
                assertNotNull("no view " + clicks[next] + " on " + activity.getClass().getName(), view);
                view.performClick();
                settle(activity);
                next++;
            } else {
                break;
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // texts that views draw themselves, not through a TextView
        root.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                System.out.println("text: " + text);
                super.drawText(text, x, y, paint);
            }
        });
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window: " + png.getAbsolutePath());
    }

    /** Lets the screen settle: the host starts the services it asks for and runs its looper. */
    private static Activity settle(Activity activity) throws Exception {
        for (int i = 0; i < 20; i++) {
            for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
