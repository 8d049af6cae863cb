/*
 * Drives the image editor that the V1, V2 and V3 bridges all open. The bridge makes the web screen
 * start ImageEditorActivityV3 for result, and the test builds that activity from the started
 * intent. It then draws with touch events, presses OK or cancel, confirms the dialog and hands the
 * editor's result back to the web screen. The Screen shadow gives each SurfaceView a real
 * 1080x1920 bitmap, so the editor can lock a canvas and draw. Saved pictures are decoded from the
 * image folder and checked by counting pixels in colour bands. Bad parameters are checked against
 * the resultCode each callback carries.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.function.IntPredicate;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditor;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorActivityV3;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorV3;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerIF;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;

/** The user edits a photo or hand-writes through _image_editV3 (V1 and V2 lead there too); the result is stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageEditTest.Screen.class)
public class ImageEditTest {

	/** The display behind a surface view: a buffer the view can draw into. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		/**
		 * One buffer per shadowed view, created once and reused, so every lock draws onto the same
		 * pixels through a new Canvas.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			final Bitmap buffer = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);

			@Override
			public Canvas lockCanvas() {
				return new Canvas(buffer);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				return lockCanvas();
			}
		};

		/**
		 * Every caller of getHolder() on a shadowed view receives this buffer-backed holder.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The user's finger on the screen: down at the first point, through the others, up at the last. */
	static void drag(Activity activity, float... xy) {
		// All events share one down time. Because i steps by 2, point k gets event time t + 40k;
		// for example, the third point is at t + 80.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is DOWN, the last pair UP and the rest MOVE. With a single pair, only
			// DOWN is sent.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[i], xy[i + 1], 0);
			// Dispatched through the decor view, so each event reaches whichever view lies under
			// its coordinates.
			activity.getWindow().getDecorView().dispatchTouchEvent(e);
			// obtain() takes events from a pool, so each one is recycled after dispatch.
			e.recycle();
		}
		// Draws a frame after the gesture so that the editor renders what the touches produced.
		frame(activity);
	}

	/** The display draws the screen, as it does after each change. */
	static void frame(Activity activity) {
		StandInApp.idle();
		View screen = activity.getWindow().getDecorView();
		// Drawing the decor view into a bitmap of its own size runs each view's onDraw. The view
		// must already be laid out, because createBitmap throws on a zero width or height.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The background screen the bridge started, then the editor it has the web screen start. */
	static ImageEditorActivityV3 editor(IntentForResult[] started) {
		Activity web = WebViewActivity.activity;
		StandInApp.waitFor(web);
		// The polled intent is stored in the caller's one-slot array because a lambda cannot
		// assign a local variable, and save() later needs that intent.
		StandInApp.waitUntil(() -> (started[0] = shadowOf(web).getNextStartedActivityForResult()) != null, 20000);
		ImageEditorActivityV3 editor = Robolectric.buildActivity(ImageEditorActivityV3.class, started[0].intent).setup().get();
		// The editor counts as ready once tool_button has a click listener, and the tests press
		// tools only after that.
		StandInApp.waitUntil(() -> editor.findViewById(R.id.tool_button).hasOnClickListeners(), 20000);
		return editor;
	}

	/** Presses OK, confirms, and hands the editor's result to the web screen; returns the page's callback. */
	static String save(WebView page, ImageEditorActivityV3 editor, IntentForResult started) {
		View ok = editor.findViewById(R.id.ok_button);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// OK is delivered as a raw DOWN then UP touch at (1,1) inside the button, not through
			// a performClick call.
			ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		StandInApp.waitUntil(() -> StandInApp.dialog() != null, 5000);
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInApp.waitUntil(editor::isFinishing, 20000);
		// The editor's result code and intent are returned to the web screen as the answer to the
		// intent it started, and the page's callback follows from that.
		shadowOf(WebViewActivity.activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		StandInApp.idle();
		return StandInApp.lastUrl(page);
	}

	/**
	 * Tests every pixel, so the cost is width times height; a 200x150 picture means 30000 tests.
	 */
	static int count(Bitmap b, IntPredicate colour) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				n += colour.test(b.getPixel(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	static Bitmap saved(String callback) {
		// The optional backslash lets one pattern match both an escaped JSON URL (V3) and the
		// plain quoted URL of V1. Only the file name, digits followed by .jpg, is kept.
		String url = callback.replaceAll(".*kaisaku\\.local\\.image\\\\?/(\\d+\\.jpg).*", "$1");
		// The file is read from the media manager's image folder; decodeFile returns null when the
		// file is absent.
		return BitmapFactory.decodeFile(new File(MediaManagerUtil.getImageDirectryPath(WebViewActivity.activity), url).getPath());
	}

	/**
	 * Colours are tested as bands on the 8-bit channels rather than exact values, since exact
	 * values would not survive JPEG compression. Red needs R above 180 with G and B below 90.
	 */
	static final IntPredicate RED = p -> (p >> 16 & 0xff) > 180 && (p >> 8 & 0xff) < 90 && (p & 0xff) < 90;
	static final IntPredicate BLUE = p -> (p & 0xff) > 180 && (p >> 16 & 0xff) < 90 && (p >> 8 & 0xff) < 90;
	/**
	 * Black requires all three channels below 60.
	 */
	static final IntPredicate BLACK = p -> (p >> 16 & 0xff) < 60 && (p >> 8 & 0xff) < 60 && (p & 0xff) < 60;

	@Test
	public void editPhotoWithHandShapesAndText() throws Exception {
		WebView page = WebSqlTest.page();
		String photo = SenderTest.photo(page);
		ImageEditorV3 bridge = (ImageEditorV3) StandInApp.js(page, "_image_editV3");
		WebSqlTest.bridge(() -> { bridge.editImage("{\"url\":\"" + photo + "\",\"quality\":2,\"name\":\"e1\",\"hwColor\":\"black\","
				+ "\"rectLineColor\":\"red\",\"rectLineWeight\":2,\"textColor\":\"blue\",\"textSize\":4}"); return null; });
		IntentForResult[] started = new IntentForResult[1];
		ImageEditorActivityV3 editor = editor(started);
		// free hand, a rectangle and a text
		editor.findViewById(R.id.free_hand).performClick();
		// Four points make one stroke: DOWN, two MOVEs, then UP.
		drag(editor, 40, 330, 80, 320, 120, 340, 160, 330);
		editor.findViewById(R.id.shape_rectangle).performClick();
		// The rectangle is dragged from (160,200) through (200,230) to (240,260).
		drag(editor, 160, 200, 200, 230, 240, 260);
		editor.findViewById(R.id.shape_text).performClick();
		drag(editor, 60, 270, 80, 280);
		((EditText) editor.findViewById(R.id.editTextView)).setText("WW");
		editor.findViewById(R.id.tool_button).performClick();
		frame(editor);
		String cb = save(page, editor, started[0]);

		assertTrue(cb, cb.matches("javascript:HBS\\.Edit\\.V3\\.imageEditCallback\\(\\{\"resultCode\":0,\"width\":200,\"height\":150,"
				+ "\"imgUrl\":\"http:\\\\/\\\\/kaisaku\\.local\\.image\\\\/\\d+\\.jpg\",\"inputFlg\":true\\}\\);"));
		Bitmap saved = saved(cb);
		// Each band needs more than 100 pixels, showing that the free hand line, the rectangle and
		// the text were each drawn in the colour the request asked for.
		assertTrue(count(saved, BLACK) > 100);
		assertTrue(count(saved, RED) > 100);
		assertTrue(count(saved, BLUE) > 100);
		// stored as an edit of the photo
		String url = cb.replaceAll(".*\"imgUrl\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
		MediaManagerIF mm = (MediaManagerIF) StandInApp.js(page, "_kaisaku_mm");
		// The media manager must name the original photo for this edit, with its slashes escaped
		// as they appear in JSON.
		assertTrue(MediaManagerTest.call(page, () -> mm.get("{\"url\":\"" + url + "\"}")).contains("\"originalImageUrl\":\"" + photo.replace("/", "\\/") + "\""));
	}

	@Test
	public void v1HandWriteAndV2Cancel() throws Exception {
		WebView page = WebSqlTest.page();
		ImageEditor v1 = (ImageEditor) StandInApp.js(page, "_image_edit");
		// V1's kbhandwrite request opens the same V3 editor, and its callback echoes 300,200 next
		// to a plain quoted URL.
		WebSqlTest.bridge(() -> { v1.editImage("kbhandwrite", "width=300&height=200&quality=1&name=sig"); return null; });
		IntentForResult[] started = new IntentForResult[1];
		ImageEditorActivityV3 editor = editor(started);
		editor.findViewById(R.id.free_hand).performClick();
		drag(editor, 60, 230, 120, 250, 200, 220, 260, 240);
		String cb = save(page, editor, started[0]);
		assertTrue(cb, cb.matches("javascript:HBS\\.Edit\\.handWriteCallback\\('http://kaisaku\\.local\\.image/\\d+\\.jpg',300,200\\);"));
		// The threshold is lower than in the V3 test because only one stroke is drawn here.
		assertTrue(count(saved(cb), BLACK) > 50);

		// the user discards the edit
		String photo = SenderTest.photo(page);
		ImageEditorV2 v2 = (ImageEditorV2) StandInApp.js(page, "_image_editV2");
		WebSqlTest.bridge(() -> { v2.editImage("{\"url\":\"" + photo + "\"}"); return null; });
		// Reuses the started array, and editor() overwrites its slot with the newly started
		// intent.
		editor = editor(started);
		View cancel = editor.findViewById(R.id.cancel_button);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			cancel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		// Waiting for both a dialog and its title keeps the wait from ending on a dialog other
		// than the cancel confirmation.
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && "キャンセル".equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 5000);
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A separate local is needed because editor is reassigned above, which stops the lambda
		// from capturing it.
		ImageEditorActivityV3 discarded = editor;
		StandInApp.waitUntil(discarded::isFinishing, 20000);
		shadowOf(WebViewActivity.activity).receiveResult(started[0].intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		StandInApp.idle();
		// A discarded edit answers with resultCode 1 only, and no image.
		assertEquals("javascript:HBS.Edit.V2.imageEditCallback({\"resultCode\":1});", StandInApp.lastUrl(page));
	}

	@Test
	public void badParametersAreRefused() throws Exception {
		WebView page = WebSqlTest.page();
		ImageEditorV3 v3 = (ImageEditorV3) StandInApp.js(page, "_image_editV3");
		// Each case holds the JSON argument, the expected resultCode and an optional third entry
		// that routes the call to handWrite instead of editImage.
		String[][] cases = {
				{ "{\"quality\":1}", "98" }, // editing needs a photo
				{ "{\"url\":\"http://kaisaku.local.image/../x.jpg\"}", "99" },
				{ "{\"url\":", "99", "hand" },
				{ "{\"stamps\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\"]}", "2", "hand" } };
		for (String[] c : cases) {
			// hand is declared inside the loop so the lambda below captures an effectively final
			// value.
			boolean hand = c.length > 2;
			WebSqlTest.bridge(() -> { if (hand) v3.handWrite(c[0]); else v3.editImage(c[0]); return null; });
			StandInApp.idle();
			// Failures are labelled with the JSON that was sent, and the callback name follows the
			// method called.
			assertEquals(c[0], "javascript:HBS.Edit.V3." + (hand ? "handWrite" : "imageEdit") + "Callback({\"resultCode\":" + c[1] + "});", StandInApp.lastUrl(page));
		}
	}
}
