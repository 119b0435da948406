/*
 * Robolectric tests of the attachment viewer. open() starts AttachmentActivity with a MIME type, a
 * name, and a remote URL on the local server that is built from the same path passed as localPath.
 * Text must appear in the text view and be counted once in the disk cache. Images must show in the
 * image view, and other types must make the activity start an ACTION_VIEW intent on the downloaded
 * file.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanix.koala.core.service.KoalaServiceImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AttachmentActivityTest extends AppTestBase {

	private AttachmentActivity open(String type, String name, String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("name", name);
		// Because the remote URL and localPath share one path, the downloaded file lands under
		// attachments at that path, as the xlsx check at the end expects.
		intent.putExtra("remoteUrl", "http://127.0.0.1:18080/upload" + path);
		intent.putExtra("localPath", path);
		return Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
	}

	@Test
	public void textIsFetchedOnceCachedAndShown() throws Exception {
		final AttachmentActivity first = open("text/plain", "说明", "/bank1/6K-05piO.txt");
		final TextView text = (TextView) first.findViewById(R.id.attachmentText);
		waitFor(() -> text.getText().toString().startsWith("操作说明"));
		assertEquals(1, KoalaServiceImpl.getInstance(first).findDiskCacheInfo("attachment").getFileInfos().size());

		// With the server stopped, the second open can get the text only from what the first open
		// cached, and the count stays at one.
		server.stop();
		final AttachmentActivity again = open("text/plain", "说明", "/bank1/6K-05piO.txt");
		final TextView text2 = (TextView) again.findViewById(R.id.attachmentText);
		waitFor(() -> text2.getText().toString().startsWith("操作说明"));
		assertEquals(1, KoalaServiceImpl.getInstance(again).findDiskCacheInfo(null).getFileInfos().size());
	}

	@Test
	public void imagesAreShownAndOtherTypesHandedToTheSystem() throws Exception {
		AttachmentActivity image = open("image/png", "示意图", "/bank1/56S65oSP5Zu-.png");
		final ImageView view = (ImageView) image.findViewById(R.id.attachmentImage);
		waitFor(() -> view.getVisibility() == View.VISIBLE && view.getDrawable() != null);

		String type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		AttachmentActivity sheet = open(type, "成绩表_操作结果", "/bank1/5oiQ57up6KGoX-aTjeS9nOe7k-aenA__.xlsx");
		// nextStarted runs the looper until the sheet activity has started an intent.
		Intent view2 = nextStarted(sheet);
		assertEquals(Intent.ACTION_VIEW, view2.getAction());
		assertEquals(type, view2.getType());
		assertTrue(view2.getData().getPath().endsWith("/attachments/bank1/5oiQ57up6KGoX-aTjeS9nOe7k-aenA__.xlsx"));
	}
}
