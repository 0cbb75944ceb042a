/*
 * Draws the started main screen, plus any dialog showing on top of it, into one 1080 by 1920
 * bitmap and writes it out as a PNG. It also prints every visible non-empty text found in either
 * view tree. Each view is measured, laid out and drawn by hand through draw().
 */
package com.weldarex.d2link;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -Pstart test), not a test: starts the app in its host, Robolectric, as a
 * fresh install with the dispatch host stand-in on localhost, saves target/screen.png and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startDispatchHost();
		D2LinkActivity main = AppHost.startMain();
		View screen = main.getWindow().getDecorView();
		Dialog dialog = null;
		// The loop keeps the last dialog still showing in list order, so with several open only
		// that one is drawn.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) dialog = d;
		}
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(screen, canvas, 1080, 1920);
		StringBuilder text = new StringBuilder("Screen:");
		texts(screen, text);
		if (dialog != null) {
			View dv = dialog.getWindow().getDecorView();
			canvas.save();
			// The dialog is drawn 60 px in from each side at 960 px wide and 400 px down, with its
			// height left to its content.
			canvas.translate(60, 400);
			draw(dv, canvas, 960, View.MeasureSpec.UNSPECIFIED);
			canvas.restore();
			text.append("\nDialog:");
			texts(dv, text);
		}
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(text);
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void draw(View v, Canvas canvas, int width, int height) {
		// Width is always exact. A height equal to MeasureSpec.UNSPECIFIED, which is 0, asks for
		// the view's natural height, so a requested height of 0 would also mean unbounded.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				height == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
						: View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.draw(canvas);
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden or gone view is skipped together with all its children. Texts are gathered
		// depth first, in child order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
