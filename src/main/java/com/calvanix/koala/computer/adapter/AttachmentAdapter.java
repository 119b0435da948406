/*
 * Shows a gallery of attachments described by strings of the form "mimeType:path". getView splits
 * each entry into a MIME type, a download URL built from the attachments_baseurl string resource,
 * a local path taken after "/upload", and a display name decoded with Base64Ex. It then picks an
 * icon by type and records an Attachment for that position. getAttachment reads those records, so
 * it only has data for positions that getView has already drawn.
 */
package com.calvanix.koala.computer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvanix.koala.computer.R;
import com.calvanix.koala.computer.util.Base64Ex;

@SuppressLint("InflateParams")
public class AttachmentAdapter extends BaseAdapter {
	
	private static final String UPLOAD_PATH = "/upload";
	
	/**
	 * Shared by every row; images are cached in memory and on disk, with no placeholder while
	 * loading or on failure.
	 */
	public static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(null)
	.showImageOnFail(null)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.build();
	
	private Context context;
	private String[] filenames;
	/**
	 * Selects the answer layout instead of the question layout when rows are inflated.
	 */
	private boolean answer;
	/**
	 * Created on the first getView call and filled one position at a time as rows are drawn.
	 */
	private Attachment[] attachments;
	
	/**
	 * Throws NullPointerException if no row has been drawn yet, and returns null for a position
	 * not yet drawn.
	 */
	public Attachment getAttachment(int i) {
		return attachments[i];
	}
	
	public AttachmentAdapter(Context context, String[] filenames, boolean answer) {
		super();
		this.context = context;
		this.filenames = filenames;
		this.answer = answer;
	}
	
	@Override
	public int getCount() {
		return filenames.length;
	}

	@Override
	public Object getItem(int position) {
		return filenames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String baseUrl = context.getString(R.string.attachments_baseurl);
		String filename = filenames[position];
		// Example: "image/png:/upload/a/b.png" gives idx 9, mimeType "image/png", localPath
		// "/a/b.png" and filename "/upload/a/b.png". An entry without ':' makes substring(0, -1)
		// throw.
		int idx = filename.indexOf(':');
		String mimeType = filename.substring(0, idx);
		String localPath = filename.substring(filename.indexOf(UPLOAD_PATH) + UPLOAD_PATH.length());
		filename = filename.substring(idx + 1);
		String urlString = baseUrl + filename;
		View wrappedView = convertView;
		if (wrappedView == null) {
			wrappedView = LayoutInflater.from(context).inflate(answer ? R.layout.fragment_answerattachment : R.layout.fragment_questionattachment, null);
		}
		Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		wrappedView.setLayoutParams(layoutParams); 
		ImageView iconView = (ImageView) wrappedView.findViewById(R.id.attachmentIcon);
		TextView nameView = (TextView) wrappedView.findViewById(R.id.attachmentName);
		// The base name must contain '.', since everything before the last '.' is the encoded
		// name; "b.png" yields "b" before decoding.
		String fname = filename.substring(filename.lastIndexOf('/') + 1);
		String name = fname.substring(0, fname.lastIndexOf('.'));
		name = Base64Ex.decode(name);
		// With three attachments the second row reads "name (2/3)", with the counter in grey.
		if (filenames.length != 1) { // 多附件(显示当前位置)
			nameView.setText(Html.fromHtml(String.format("%s <font color=\"#BFBFBF\">(%d/%d)</font>", name, position + 1, filenames.length)));
		} else {
			nameView.setText(name);
		}
		if (attachments == null) {
			attachments = new Attachment[filenames.length];
		}
		// Images load from the remote URL itself; other types show a bundled drawable through the
		// same loader.
		if (mimeType.startsWith("image/")) {
			ImageLoader.getInstance().displayImage(urlString, iconView, displayImageOptions);
			attachments[position] = new Attachment(mimeType, name, urlString, localPath);
		} else if (mimeType.startsWith("video/")) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.attachment_video, iconView, displayImageOptions);
			attachments[position] = new Attachment(mimeType, name, urlString, localPath);
		} else if (mimeType.startsWith("audio/")) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.attachment_audio, iconView, displayImageOptions);
			attachments[position] = new Attachment(mimeType, name, urlString, localPath);
		} else if (mimeType.equals("text/plain")) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.attachment_text, iconView, displayImageOptions);
			attachments[position] = new Attachment(mimeType, name, urlString, localPath);
		} else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.attachment_file, iconView, displayImageOptions);
			attachments[position] = new Attachment(mimeType, name, urlString, localPath);
		}
		return wrappedView;
	}
	
	/**
	 * Value holding what getView derived for one entry; remoteUrl is the base URL plus the path
	 * part.
	 */
	public static class Attachment {
		String type;
		String name;
		String remoteUrl;
		String localPath;
		
		Attachment(String type, String name, String url, String localPath) {
			this.type = type;
			this.name = name;
			this.remoteUrl = url;
			this.localPath = localPath;
		}
		
		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getRemoteUrl() {
			return remoteUrl;
		}

		public String getLocalPath() {
			return localPath;
		}
	}
}
