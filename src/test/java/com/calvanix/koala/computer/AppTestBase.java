package com.calvanix.koala.computer;

import com.calvanix.koala.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the app against its own copy of the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHarness.startServer(folder.getRoot());
		AppHarness.reset();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Replaces a file of the server's data */
	protected void writeData(String name, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	/** Replaces text in a file of the server's data */
	protected void editData(String name, String from, String to) throws IOException {
		String text = new String(java.nio.file.Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
		if (!text.contains(from)) {
			throw new AssertionError(from + " not in " + name);
		}
		writeData(name, text.replace(from, to));
	}
}
