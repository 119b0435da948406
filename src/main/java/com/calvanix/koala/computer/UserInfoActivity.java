package com.calvanix.koala.computer;

import android.os.Environment;

import java.io.File;

/**
 * Where the user's photos are kept: the KoalaPhoto folder on external storage.
 */
public class UserInfoActivity {

	public static File getKoalaPhotoFolder() {
		return new File(Environment.getExternalStorageDirectory(), "KoalaPhoto");
	}

	public static File getPortraitFile() {
		return new File(getKoalaPhotoFolder(), "portrait.png");
	}

	public static File getTakePhotoFile() {
		return new File(getKoalaPhotoFolder(), "take_photo.jpg");
	}
}
