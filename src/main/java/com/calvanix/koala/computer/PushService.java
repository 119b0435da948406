/*
 * Runs an Android service whose worker thread listens on one TCP port, serves one client at a
 * time, and drives it through a text handshake before exchanging keep-alive and message packets.
 * The handshake goes app id, then user name, then an optional message key, then the keep-alive
 * interval. In run, bytes read from the socket go to handleServerData, which reassembles
 * CRLF-terminated heads and length-counted bodies. Each complete packet then goes to handlePacket,
 * a state machine keyed on clientStatus. Client messages reach onNewMessageReceived and MyHandler,
 * which rebroadcast them as intents; quiz-screen broadcasts reach MyBroadcastReceiver and go to
 * the client through pushMessage. onDestroy stops the worker by setting mExitNow and joining it.
 */
package com.calvanix.koala.computer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calvanix.koala.computer.model.CheckAppResult;
import com.calvanix.koala.computer.model.CheckUserResult;
import com.calvanix.koala.computer.model.DataException;
import com.calvanix.koala.computer.model.MyMessage;
import com.calvanix.koala.computer.util.Crypt;
import com.calvanix.koala.computer.util.DESCryptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Implements Runnable so the service instance itself is the body of the listen thread started in
 * onStartCommand.
 */
public class PushService extends Service implements Runnable {
	
 	private static final String TAG = "koala-computer|PushService";
	
	private static final int LISTEN_PORT = 8888;
	private static final String THIS_APP_ID = "koala-computer";
	/**
	 * The password a client must present is Crypt.md5 of the app id, compared case-insensitively
	 * in onCheckAppId.
	 */
	private static final String THIS_APP_PASSWORD = Crypt.md5(THIS_APP_ID);
	private static final String THIS_APP_USERNAME = "koala-computer";
	private static final String THIS_APP_USERPWD = Crypt.md5(THIS_APP_USERNAME);
	/**
	 * Gates the logging in logSocket.
	 */
	private static final boolean TRACK_SOCKET = false;
	/**
	 * Milliseconds a connected client may take to finish the handshake, counted from connectedTime
	 * in run's read loop.
	 */
	private static final int CLIENT_LOGIN_TIMEOUT = 10000;
	/**
	 * Sent to the client in SET ALIVEINT, and also used by run as the silence limit once the
	 * client is logged on: 2000 ms with no data closes the connection.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 2000;
	/**
	 * Also the delay of the listen check timer in onStartCommand.
	 */
	private static final int SOCKET_READ_TIMEOUT = 1000;  // socket read timeout msec
	/**
	 * Size of a single read; a packet larger than this is assembled across several reads by
	 * handleServerData.
	 */
	private static final int MAX_SOCKET_BUF = 8192;
	/**
	 * The templates below read this value once during class initialization, while call sites read
	 * it again when computing Length, so both agree only while it stays unchanged.
	 */
	private static boolean BODY_BYTE_LENGTH = false;

	private static final String GET_APPID_REQ = "GET APPID\r\n" + "\r\n";
	private static final String GET_APPID_SUCCESS_REP = "SET APPID\r\n" + "Success: true\r\n" + "\r\n";
	/**
	 * The body is "code,reason"; callers pass Length as the reason's length plus 2 for the
	 * one-digit code and the comma, e.g. reason "abc" gives Length 5 and body "1,abc".
	 */
	private static final String GET_APPID_FAILED_REP = "SET APPID\r\n" + "Success: false\r\n"
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "") + "Length: %d\r\n" + "\r\n" + "%d,%s";  // {errorCode,reason}
	/**
	 * Secure tells the client whether to encrypt its reply with the protect key; Password tells it
	 * whether the body must carry "name,password" or only a name.
	 */
	private static final String GET_USERNAME_REQ = "GET USERNAME\r\n" + "Secure: %s\r\n" + "Password: %s\r\n" + "\r\n";
	private static final String GET_USERNAME_SUCCESS_REP = "SET USERNAME\r\n" + "Success: true\r\n" + "\r\n";
	private static final String GET_USERNAME_FAILED_REP = "SET USERNAME\r\n" + "Success: false\r\n"
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "") + "Length: %d\r\n" + "\r\n" + "%d,%s"; // {errorCode,reason}
	/**
	 * The body is the message key, sent plain or encrypted with protectKey according to Secure.
	 */
	private static final String SET_MSGKEY_CMD = "SET MSGKEY\r\n" + "Secure: %s\r\n"
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "") + "Length: %d\r\n" + "\r\n" + "%s";
	/**
	 * The body is the keep-alive interval in milliseconds as decimal text.
	 */
	private static final String SET_ALIVEINT_CMD = "SET ALIVEINT\r\n"
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "") + "Length: %d\r\n" + "\r\n" + "%d";
	private static final String SET_ALIVE_REQ = "SET ALIVE\r\n" + "\r\n";
	/**
	 * Echoed for each SET ALIVE the client sends once it is logged on.
	 */
	private static final String SET_ALIVE_ACK = "SET ALIVE\r\n" + "\r\n";

	/**
	 * When Receipt is true, the client is expected to answer with a PUSH MSG packet, which sets
	 * msgConfirmed in handlePacket.
	 */
	private static final String PUSH_MSG_CMD = "PUSH MSG"
			+ "\r\n" + "Id: %s"    // message id
			+ "\r\n" + "Secure: %s" + "\r\n"    // message body may be encrypted
			+ "Receipt: %s" + "\r\n"       // whether the client should confirm the message
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "")
			+ "Length: %d" + "\r\n"    // body length
			+ "\r\n" + "%s"   // body
			;
	/**
	 * Reply to a SEND MSG packet that the client addressed to this peer.
	 */
	private static final String SEND_MSG_SUCCESS_RES = "SEND MSG"
			+ "\r\n" + "Id: %s" + "\r\n" // message id
			+ "Success: true" + "\r\n"
			+ "\r\n";
	/**
	 * Reply to a SEND MSG packet addressed to another account; the connection stays open
	 * afterwards.
	 */
	private static final String SEND_MSG_FAILED_RES = "SEND MSG"
			+ "\r\n" + "Id: %s" + "\r\n" // message id
			+ "Success: false" + "\r\n"
			+ (BODY_BYTE_LENGTH ? "ByteLength: true\r\n" : "") 
			+ "Length: %d" + "\r\n"     // body length
			+ "\r\n" + "%d,%s"; // {errorCode,reason}
	/**
	 * Sent just before the server closes the socket on an error; Length counts the reason text.
	 */
	private static final String CLOSE_CONN_RES = "CLOSE CONN\r\n"
			+ "Length: %d" + "\r\n"     // body length
			+ "\r\n" + "%s"; // {reason}

	/**
	 * Line terminator used to cut the packet head into action and field lines.
	 */
	private static final String INPUT_RETURN = "\r\n";

	/**
	 * Field names are looked up after toUpperCase because handleServerData stores every field key
	 * upper-cased.
	 */
	private static final String FIELD_LOGIN_SECURE = "Secure";
	private static final String FIELD_LOGIN_PASSWORD = "Password";

	// receiver account addressing this peer
	private static final String RECEIVER_ACCOUT_PEER = "peer";

	private static final String FIELD_MSG_SECURE = "Secure";
	private static final String FIELD_MSG_FORMAT = "Format";
	/**
	 * Used when a SEND MSG packet has no Format field; only json is accepted.
	 */
	private static final String MSG_FORMAT_DEFAULT = "json";
	private static final String MSG_FORMAT_JSON = "json";
	private static final String FIELD_BODY_LENGTH = "Length";
	
	/**
	 * When this field is "true", Length counts UTF-8 bytes of the body instead of characters.
	 */
	private static final String FIELD_BODY_BYTE_LENGTH = "ByteLength";
	private static final String FIELD_ACTION_ACCOUNT = "Account";
	private static final String FIELD_ACTION_ID = "Id";
	
	private static final String INACTIVE_TIMEOUT_MSG = "Inactive timeout";
	private static final String LOGIN_TIMEOUT_MSG = "Login timeout";
	private static final String INVALID_FIELD_LINE = "Invalid field line '%s'";
	private static final String INVALID_ACTION_LINE = "Invalid aciton line '%s'";
	private static final String INVALID_ACTION_MSG = "Invalid action '%s'";
	private static final String INVALID_RESPONSE_MSG = "Invalid response '%s'";
	private static final String INVALID_APPID_MSG = "Invalid app id/password(%s,%s): %s";
	private static final String INVALID_USERNAME_MSG = "Invalid username/password(%s,%s): %s";
	private static final String INVALID_LENGTH_FIELD_MSG = "Invalid length field '%s'";
	private static final String INVALID_LENGTH_VALUE_MSG = "Invalid length value '%d'";
	private static final String INVALID_BODY_MSG = "Invalid body '%s'";
	private static final String FORWARD_PROHIBITED_MSG = "Forward prohibited";
	
	/**
	 * Handshake states: 0 waits for SET APPID, 1 waits for SET USERNAME, 2 waits for the MSGKEY
	 * ack, 3 waits for the ALIVEINT ack, and 4 is logged on.
	 */
	private static final int CLIENT_STATUS_JUST_CONNECTED = 0;
	private static final int CLIENT_STATUS_APPID_GOT = 1;
	private static final int CLIENT_STATUS_USERNAME_GOT = 2;
	private static final int CLIENT_STATUS_MSGKEY_ACK = 3;
	private static final int CLIENT_STATUS_ALIVEINT_ACK = 4;
	
	/**
	 * Connection state owned by the worker thread; run replaces the socket and streams for each
	 * accepted client.
	 */
	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	/**
	 * Reused for every read, so run copies the bytes actually read before handing them on.
	 */
	byte[] buffer = new byte[MAX_SOCKET_BUF];
	private boolean secureLogin;
	private String protectKey;  // key to protect msg key in login
	private boolean needLogin;
	private boolean needPassword;
	private boolean autoCreateAccount;
	private boolean secureMessage;
	/**
	 * When null, pushMessage sends plain bodies; nextStep sets it only when the app policy asks
	 * for secure messages.
	 */
	private String msgKey = null;
	/**
	 * Set in handlePacket and nextStep as the handshake advances, and reset to 0 by run on each
	 * new connection.
	 */
	private int clientStatus;
	/**
	 * Switches run's timeout rule from the login limit to the keep-alive limit.
	 */
	private boolean clientLogon = false;
	private Calendar clientActiveTime;
	private Calendar connectedTime;
	/**
	 * pushMessage refuses a receipt-requiring message while this is false; a PUSH MSG packet from
	 * the client sets it.
	 */
	private boolean msgConfirmed = false;
	private String appId;
	private String accountId;
	private String accountName;
	
	// control data
	private boolean waitForHead = true;
	/**
	 * Holds decoded text not yet cut into head lines, including any text that followed the end of
	 * the previous packet's body.
	 */
	private String headInput = "";
	private boolean actionLineFound = false;
	private String action = "";
	private String target = "";
	private Map<String, String> fields = new HashMap<String, String>();
	private boolean bodyByteLength = false;
	private int bodyLength = 0;
	private String body = "";
	/**
	 * Bytes whose UTF-8 decoding did not round-trip, kept until the next read completes them.
	 */
	private byte[] unhandledInput = new byte[0];

	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * Tracks registration so that onStartCommand and onDestroy only unregister a receiver that is
	 * registered, since unregistering an unregistered receiver throws.
	 */
	private boolean mReceiverRegistered = false;

	// push message types
	private static final int PUSH_QUESTIONBODY_REQUEST = 1;
	/**
	 * Values of Message.what that MyHandler maps to broadcast actions.
	 */
	private static final int STOP_PUSH_NOTIFY = 2;
	private static final int OPERATE_DONE_NOTIFY = 3;
	private static final int RESTORE_SOURCE_FILE_NOTIFY = 4;
	private static final int OPEN_RESULT_FILE_NOTIFY = 5;

	private Thread mThread = null;
	/**
	 * Volatile because closeListenThread sets it on the main thread while the worker loops read
	 * it.
	 */
	private volatile boolean mExitNow = false;
	/**
	 * Written by the worker thread and by the timer thread in onStartCommand.
	 */
	private volatile boolean mThreadExited = false;
	/**
	 * Created in onCreate on the main thread, so messages sent from the worker are handled on the
	 * main thread's looper.
	 */
	private MyHandler mHandler;
	
	/**
	 * Accepts only the fixed app id and its derived password, both matched case-insensitively, and
	 * otherwise returns a result holding the reason. On success the policy requires a login with a
	 * password, a plain login body and no message encryption, so nextStep later skips the MSGKEY
	 * step.
	 */
	private CheckAppResult onCheckAppId(String appId, String appPassword) {
		CheckAppResult rc = null;
		if (!THIS_APP_ID.equalsIgnoreCase(appId)) {
			rc = new CheckAppResult("Invalid app id");
		} else if (!THIS_APP_PASSWORD.equalsIgnoreCase(appPassword)) {
			rc = new CheckAppResult("Invalid app password");
		} else {
			rc = new CheckAppResult();
			rc.setNeedLogin(true);
			rc.setSecureLogin(false);
			rc.setProtectKey("");
			rc.setNeedPassword(true);
			rc.setAutoCreateAccount(false);
			rc.setSecureMessage(false);
		}
		return rc;
	}
	
	/**
	 * Matches the fixed user name and password case-insensitively. pwd is null when the client's
	 * Password field was not "true", and equalsIgnoreCase(null) is false, so such a login fails
	 * with "Invalid user password". On success both account id and name are "default".
	 */
	private CheckUserResult onCheckUser(String uname, String pwd, boolean autoCreateAccount) {
		CheckUserResult rc = null;
		if (!THIS_APP_USERNAME.equalsIgnoreCase(uname)) {
			rc = new CheckUserResult("Invalid user name");
		} else if (!THIS_APP_USERPWD.equalsIgnoreCase(pwd)) {
			rc = new CheckUserResult("Invalid user password");
		} else {
			rc = new CheckUserResult();
			rc.setAccountId("default");
			rc.setAccountName("default");
		}
		return rc;
	}
	
	/**
	 * Only flips clientLogon, which moves run from the login timeout to the keep-alive timeout.
	 */
	private void onClientLogon(String accountId, String accountName, String appId,
			String msgKey) {
		clientLogon = true;
	}

	// receiver of BroadcastReceiver on quiz activity
	private class MyBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread and writes to the current connection's out stream. If no client
		 * is connected, out is null and the resulting exception is caught and printed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.calvanix.koala.computer.QuizActivity")) {
				String action = intent.getStringExtra("action");
				// The "action" extra must be present; only "pushMessage" is handled.
				if (action.equals("pushMessage")) {
					MyMessage msg = new MyMessage(intent.getStringExtra("title"),
							intent.getStringExtra("body"), new Date());
					if (intent.hasExtra("url"))
						msg.setUrl(intent.getStringExtra("url"));
					if (intent.hasExtra("attachment_urls")) {
						ArrayList<String> arrTitles = intent.getStringArrayListExtra("attachment_titles");
						ArrayList<String> arrTypes = intent.getStringArrayListExtra("attachment_types");
						ArrayList<String> arrFilenames = intent.getStringArrayListExtra("attachment_filenames");
						ArrayList<String> arrUrls = intent.getStringArrayListExtra("attachment_urls");
						// Array size comes from the URL list, so the title, type and filename
						// lists must each have at least as many entries.
						MyMessage.Attachment[] attachments = new MyMessage.Attachment[arrUrls.size()];
						for (int i = 0; i < arrUrls.size(); i++)
							attachments[i] = new MyMessage.Attachment(arrTitles.get(i),
									arrTypes.get(i), arrFilenames.get(i), arrUrls.get(i));
						msg.setAttachments(attachments);
					}
					
					// Defaults to "0" when the sender supplies no message id.
					String msgId = "0";
					if (intent.hasExtra("msgId"))
						msgId = intent.getStringExtra("msgId");
					try {
						pushMessage(msgId, MyMessage.makeText(msg), msgKey, false);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (DESCryptException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds a PUSH MSG packet and writes it directly to out, returning false only when a receipt
	 * is required and the previous message is unconfirmed. The body is encrypted when a key is
	 * given. Length counts characters or UTF-8 bytes per BODY_BYTE_LENGTH, e.g. "héllo" gives 5
	 * characters or 6 bytes.
	 */
	boolean pushMessage(String msgId, String msgContent, String msgKey,
			boolean needReceipt) throws IOException, DESCryptException {
		Log.i(TAG, "Sending message " + msgId + "...");
		
		if(needReceipt && !msgConfirmed) {
			Log.w(TAG, "The last message not confirmed!");
			return false;
		} else {
			// Encryption depends only on the key argument; callers pass the negotiated msgKey,
			// which stays null for plain sessions.
			boolean secure = msgKey != null;
			String msgBody = msgContent;
			if (secure)
				msgBody = Crypt.desEncrypt(msgBody, msgKey);
			String msgStr = String.format(PUSH_MSG_CMD,
			        msgId, secure ? "true" : "false", needReceipt ? "true" : "false",
			        BODY_BYTE_LENGTH ? msgBody.getBytes("UTF-8").length : msgBody.length(), msgBody);
			out.write(msgStr.getBytes("UTF-8"));
			return true;
		}
	}

	@Override
	public void onCreate() {
		// Both objects are created here so that onStartCommand can register the receiver and the
		// worker can post to the handler.
		mHandler = new MyHandler();
		myBroadcastReceiver = new MyBroadcastReceiver();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Joins the worker first so no connection is still writing when the receiver goes away.
		closeListenThread();
		if (mReceiverRegistered) {
			unregisterReceiver(myBroadcastReceiver);
			mReceiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is used only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Re-registers on every start so repeated starts never leave two registrations of the same
		// receiver.
		if (mReceiverRegistered) 
			unregisterReceiver(myBroadcastReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvanix.koala.computer.QuizActivity");
		registerReceiver(myBroadcastReceiver, filter);
		mReceiverRegistered = true;
		
		// start listen thread, unless the one started before still runs
		if (mThread == null || !mThread.isAlive()) {
			// Only one listen thread runs; a start while it is alive reuses it.
			mThread = new Thread(this);
			mThread.start();
			mThreadExited = false;  // remember thread's status
		}
		
		// if not listened, post error
		Timer timer = new Timer();
		// One-shot check after SOCKET_READ_TIMEOUT (1000 ms): if the worker has not created the
		// server socket by then, an error broadcast with reason "timeout" is sent.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (serverSocket == null) {
					Log.e(TAG, String.format("Listen(%d) timeout", LISTEN_PORT));
					Intent intent = new Intent();
					intent.setAction("com.calvanix.koala.computer.PushService");
					intent.putExtra("action", "error");
					intent.putExtra("reason", "timeout");
					PushService.this.sendBroadcast(intent);
					mThreadExited = true;  // sync thread's status
				}
			}
		}, SOCKET_READ_TIMEOUT);
		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		try {
			while (!mExitNow) {
				// Broadcasts stop_push through MyHandler each time listening restarts.
				stopPush();
				try {
					try {
						serverSocket = new ServerSocket(LISTEN_PORT, 1 /* backlog */);
						// A backlog of 1 and a 500 ms accept timeout let the loop check mExitNow
						// about twice a second.
						serverSocket.setSoTimeout(500);
					} catch (Exception e) {
						Log.e(TAG, String.format("Listen(%d) failed: %s",
								LISTEN_PORT, e.getMessage()));
						Intent intent = new Intent();
						intent.setAction("com.calvanix.koala.computer.PushService");
						intent.putExtra("action", "error");
						intent.putExtra("reason", e.getMessage());
						sendBroadcast(intent);
						mThreadExited = true;
						return;
					}
					
					while (!mExitNow) {  // accept client connection
						// Runs before every accept attempt, so stop_push is broadcast about every
						// 500 ms while no client is connected, and again after each client leaves.
						stopPush();
						try {
							socket = serverSocket.accept();  // socket should be closed
						} catch (SocketTimeoutException e) {
							continue;
						} catch (IOException e) {
							Log.w(TAG, String.format("Accept failed: %s", e.getMessage()));
							break;
						}
						
						Log.d(TAG, "One new client connected");
						// Per-connection reset; connectedTime starts the login timeout.
						connectedTime = Calendar.getInstance();
						clientLogon = false;
						headInput = "";
						resetPacketStaus();
						try {
							socket.setSoTimeout(SOCKET_READ_TIMEOUT);
							in = socket.getInputStream();
							out = socket.getOutputStream();
							// The server speaks first, asking for the app id while in state 0.
							out.write(GET_APPID_REQ.getBytes("UTF-8"));  // get app id
							clientStatus = CLIENT_STATUS_JUST_CONNECTED;
							
							while (!mExitNow) {
								int count = 0;
								try {
									// Blocks for at most SOCKET_READ_TIMEOUT before throwing
									// SocketTimeoutException.
									count = in.read(buffer);
									// End of stream is turned into an IOException, which closes
									// this client's socket through the catch below.
									if(count == -1) 
										throw new IOException("Failed to read data!");
									else if(count == 0)  // no data, retry for timeout 
										throw new SocketTimeoutException("No data");
									else {  // got data, so update staus
										clientActiveTime = Calendar.getInstance();
									}
								} catch (SocketTimeoutException e) {
									// For a logged-on client that stops sending, reads time out
									// about once a second; once 2000 ms pass since
									// clientActiveTime, the thrown IOException closes the socket.
									// Before login, the limit is 10000 ms from connectedTime.
									Calendar now = Calendar.getInstance();
									if(clientLogon) {  // check inactive timeout
										if(now.getTimeInMillis() - clientActiveTime.getTimeInMillis() >= KEEP_ALIVE_INTERVAL) {
											throw new IOException(INACTIVE_TIMEOUT_MSG);
										}
									} else {  // check login timeout
										if(now.getTimeInMillis() - connectedTime.getTimeInMillis() >= CLIENT_LOGIN_TIMEOUT) {
											throw new IOException(LOGIN_TIMEOUT_MSG);
										}
									}
									continue;
								}
								
								// Copy only the bytes read, because buffer is overwritten by the
								// next read.
								byte[] data = new byte[count];
								System.arraycopy(buffer, 0, data, 0, count);
								try {
									// false means the protocol ended the conversation, so the
									// client is dropped and the thread returns to accepting.
									if(!handleServerData(data, out)) {
										socket.close();
										break;
									}
								} catch (DataException e) {
									// Parse errors from handleServerData are reported to the
									// client in a CLOSE CONN packet before the socket closes.
									String ss = String.format("Data error: %s", e.getMessage());
									out.write(String.format(CLOSE_CONN_RES,
											BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss).getBytes("UTF-8"));
									socket.close();
									break;
								} catch (DESCryptException e) {
									// A failed decryption of a SEND MSG body in handlePacket also
									// ends the connection with a CLOSE CONN reason.
									String ss = String.format("DES error: %s", e.getMessage());
									out.write(String.format(CLOSE_CONN_RES,
											BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss).getBytes("UTF-8"));
									socket.close();
									break;
								}
								// Refreshed after handling so the keep-alive limit counts from the
								// end of processing.
								if(clientLogon)
									clientActiveTime = Calendar.getInstance();
							}  // for read data
							// Reached only when mExitNow stops the read loop.
							socket.close();
						} catch (IOException e) {
							// Also catches the timeout IOExceptions thrown above; the socket is
							// closed and the thread goes back to accepting.
							try {
								socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				} finally {
					// Nulling the field lets the check timer from onStartCommand see that no
					// socket is listening.
					if(serverSocket != null) {
						try {
							serverSocket.close();
							serverSocket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}  // for !mExitNow
		} finally {
			// Set on every exit path of the thread, including the listen failure return.
			mThreadExited = true;
			Log.w(TAG, "Thread exited!");
		}
	}

	/**
	 * Posts STOP_PUSH_NOTIFY so MyHandler sends the stop_push broadcast from the main thread.
	 */
	private void stopPush() {
		Message msg = new Message();
		msg.what = STOP_PUSH_NOTIFY;
		mHandler.sendMessage(msg);
	}

	/*
	 * Generalized message format:
	 * 
	 * Action TargetObject CRLF (Field ":" Value CRLF)* CRLF <Field-specified body>
	 * 
	 * Fields related to body:
	 * 
	 * Length: 1234 ByteLength: bool
	 */
	@SuppressLint("DefaultLocale")
	private boolean handleServerData(byte[] in, OutputStream out) throws IOException, DataException, DESCryptException {
		// handle extra bytes from last reading
		if(unhandledInput.length != 0) {
			// Prepend bytes kept from the previous read, so a multi-byte character split across
			// two reads is decoded whole.
			byte[] buf = new byte[unhandledInput.length + in.length];
			System.arraycopy(unhandledInput, 0, buf, 0, unhandledInput.length);
			System.arraycopy(in, 0, buf, unhandledInput.length, in.length);
			unhandledInput = buf;
		} else
			unhandledInput = in;
		
		String newInput = new String(unhandledInput, "UTF-8");
		// Round-trip check: if only the first of the two bytes of "é" has arrived, the decoded
		// text holds one replacement character that encodes to three bytes, so 3 != 1 and the
		// bytes are kept for the next read.
		if(newInput.getBytes("UTF-8").length != unhandledInput.length)
			return true;  // not a valid string according to UTF-8, try next time
		unhandledInput = new byte[0];  // reset
		
		// Head lines are gathered until the blank line; action, target and fields persist across
		// calls until the head is complete.
		if(waitForHead) {
			headInput += newInput;
			boolean gotEmptyLine = false;
			while(true) {
				// Cut one complete CRLF line at a time; a trailing partial line stays in headInput
				// for the next call.
				int pos = headInput.indexOf(INPUT_RETURN);
				if (pos == -1)
					break;
				String line = headInput.substring(0, pos);
				if (!actionLineFound) {
					// The action line must split into exactly two words, e.g. "SET APPID" gives
					// action "SET" and target "APPID"; only the action is upper-cased.
					String[] starr = line.split("\\s+");
					if(starr.length != 2) {
						throw new DataException(String.format(INVALID_ACTION_LINE, line));
					}
					action = starr[0].trim().toUpperCase();
					target = starr[1].trim();
					actionLineFound = true;
				} else { // field line, or empty line ending the head
					if (line.equals(""))
						gotEmptyLine = true;
					else {
						// "Length: 12" gives key "LENGTH" and value "12". A value that itself
						// contains a colon splits into three parts and is rejected. A repeated
						// field keeps its last value.
						String[] starr = line.split("\\s*:\\s*");
						if(starr.length != 2) {
							throw new DataException(String.format(INVALID_FIELD_LINE, line));
						} else {
							String name = starr[0].trim().toUpperCase();
							String value = starr[1].trim();
							fields.put(name, value);
						}
					}
				}
				// delete processed line along with return
				headInput = headInput.substring(pos + INPUT_RETURN.length());
				// Stop at the blank line, so any text after it stays in headInput as the start of
				// the body.
				if (gotEmptyLine)
					break;
			}
			
			// Without the blank line the head is incomplete; return true and wait for more data.
			if (!gotEmptyLine)
				return true;
			else
				waitForHead = false;
			
			// extract control info about body
			String fieldName = FIELD_BODY_BYTE_LENGTH.toUpperCase();
			if (fields.containsKey(fieldName)) {
				String value = fields.get(fieldName).toUpperCase();
				if (value.equals("TRUE"))
					bodyByteLength = true;
			}
			fieldName = FIELD_BODY_LENGTH.toUpperCase();
			// A non-numeric or negative Length raises DataException, which run answers with CLOSE
			// CONN. Without a Length field bodyLength stays 0, so the body is empty.
			if (fields.containsKey(fieldName)) {
				int l = 0;
				try {
					l = Integer.parseInt(fields.get(fieldName));
				} catch (NumberFormatException e) {
					throw new DataException(String.format(INVALID_LENGTH_FIELD_MSG,
							fields.get(fieldName)));
				}
				if (l < 0)
					throw new DataException(String.format(INVALID_LENGTH_VALUE_MSG, l));
				bodyLength = l;
			}
			
			// rest of the input belongs to the body
			body = headInput;
		} else {
			// Head already complete; this read only extends the body.
			body += newInput;
		}

		// Compare the body with Length in characters or bytes; e.g. Length 5 with body "ab"
		// returns true to wait for more input.
		byte[] bodyBytes = body.getBytes("UTF-8");
		// body length may be by byte or character, depend on ByteLength field
		if ((!bodyByteLength && body.length() < bodyLength)
				|| bodyByteLength && bodyBytes.length < bodyLength) // need more data
			return true;

		// got full packet
		if ((!bodyByteLength && body.length() > bodyLength)
				|| bodyByteLength && bodyBytes.length > bodyLength) {
			// reserve newcoming char
			if (!bodyByteLength) {
				// Text after the body is kept as the start of the next head, e.g. Length 3 and
				// "abcSET ALIVE\r\n" give body "abc" and headInput "SET ALIVE\r\n".
				headInput = body.substring(bodyLength);
				body = body.substring(0, bodyLength);
			} else {
				// In byte mode the split happens at a byte offset of the UTF-8 encoding and both
				// parts are decoded again.
				headInput = new String(bodyBytes, bodyLength, bodyBytes.length
						- bodyLength, "UTF-8");
				body = new String(bodyBytes, 0, bodyLength, "UTF-8");
			}
		} else
			headInput = "";
		boolean rc;
		// After dispatch the packet state is cleared, but headInput keeps any leftover text, which
		// is parsed when the next read arrives.
		rc = handlePacket(out, action, target, fields, body);
		resetPacketStaus();
		return rc;
	}

	/**
	 * Each state accepts its one expected reply or CLOSE CONN; anything else gets a CLOSE CONN
	 * reason, and false tells run to close the socket. The switch tests the fields action, target,
	 * fields and body that handleServerData filled, and true keeps the connection open.
	 */
	@SuppressLint("DefaultLocale")
	private boolean handlePacket(OutputStream out, String aciton, String target,
			Map<String, String> field, String body) throws IOException, DataException, DESCryptException {
		switch(clientStatus) {
		case CLIENT_STATUS_JUST_CONNECTED:
			if(action.equals("SET") && target.equals("APPID")) {
				Log.d(TAG, "Received application certificate response");
				// The body must be exactly "id,password"; a body without a comma or with extra
				// commas is rejected with error code 1.
				String[] starr = body.split(",");
				if (starr.length != 2) {
					String ss = String.format(INVALID_RESPONSE_MSG, body);
					writeString(String.format(GET_APPID_FAILED_REP,
							BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length + 2 : ss.length() + 2,
							1, ss));
					return false;
				} else {
					CheckAppResult checkAppResult = onCheckAppId(starr[0], starr[1]);
					if(checkAppResult.isPassed()) {
						writeString(GET_APPID_SUCCESS_REP);
						appId = starr[0];
						secureLogin = checkAppResult.isSecureLogin();
						protectKey = checkAppResult.getProtectKey();
						needLogin = checkAppResult.isNeedLogin();
						needPassword = checkAppResult.isNeedPassword();
						autoCreateAccount = checkAppResult.isAutoCreateAccount();
						secureMessage = checkAppResult.isSecureMessage();
						
						// Under onCheckAppId's policy needLogin is true, so the client is asked
						// for its user name in state 1.
						if (needLogin) {
							clientStatus = CLIENT_STATUS_APPID_GOT;
							writeString(String.format(GET_USERNAME_REQ, 
									secureLogin ? "true" : "false", 
									needPassword ? "true" : "false"));
						} else {  // no need of login, go ahead directly
							accountId = "<nologin>";
							accountName = "<nologin>";
							clientStatus = CLIENT_STATUS_USERNAME_GOT;
							nextStep();
						}
					} else {
						// A rejected id or password is answered with error code 2 and the
						// connection ends.
						String ss = String.format(INVALID_APPID_MSG, starr[0],
								starr[1], checkAppResult.getFailedReason());
						writeString(String.format(GET_APPID_FAILED_REP,
								BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length + 2 : ss.length() + 2,
								2, ss));
						return false;
					}
				}
			} else if(action.equals("CLOSE") && target.equals("CONN")) {
				Log.i(TAG, "Client closed connection");
				return false;
			} else {
				String ss = String.format(INVALID_RESPONSE_MSG, action + " " + target);
				writeString(String.format(CLOSE_CONN_RES,
						BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
				return false;
			}
			break;
			
		case CLIENT_STATUS_APPID_GOT:
			if(action.equals("SET") && target.equals("USERNAME")) {
				Log.d(TAG, "Received user certificate response");
				// check body encrypt
				String fieldName = FIELD_LOGIN_SECURE.toUpperCase();
				String value = fields.get(fieldName);
				if("TRUE".equalsIgnoreCase(value)) {
					try {
						body = Crypt.desDecrypt(body, protectKey);
					} catch (DESCryptException e) {
						String ss = String.format(INVALID_BODY_MSG, body);
						writeString(String.format(CLOSE_CONN_RES,
								BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
						return false;
					}
				}
				// check body format
				String userName = null;
				String userPassword = null;
				// check user and password
				fieldName = FIELD_LOGIN_PASSWORD.toUpperCase();
				value = fields.get(fieldName);
				// When Password is "true" the body must be "name,password"; otherwise the whole
				// body is the name and the password stays null.
				if("TRUE".equalsIgnoreCase(value)) {
					String[] starr = body.split(",");
					if(starr.length != 2) {  // close connection
						String ss = String.format(INVALID_BODY_MSG, body);
						writeString(String.format(CLOSE_CONN_RES,
								BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
						return false;
					}
					userName = starr[0];
					userPassword = starr[1];
				} else {  // body for user name
					userName = body;
				}
				
				CheckUserResult checkUserResult = onCheckUser(userName, userPassword, autoCreateAccount);
				if(checkUserResult.isPassed()) {
					writeString(GET_USERNAME_SUCCESS_REP);
					accountId = checkUserResult.getAccountId();
					accountName = checkUserResult.getAccountName();
					// Continues with either the message key or the keep-alive interval, depending
					// on secureMessage.
					nextStep();
				} else {
					String ss = String.format(INVALID_USERNAME_MSG, userName,
							userPassword, checkUserResult.getFailedReason());
					writeString(String.format(GET_USERNAME_FAILED_REP,
							BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length + 2 : ss.length() + 2,
							2, ss));
					return false;
				}
			} else if(action.equals("CLOSE") && target.equals("CONN")) {
				Log.i(TAG, "Client closed connection");
				return false;
			} else {
				String ss = String.format(INVALID_RESPONSE_MSG, action + " " + target);
				writeString(String.format(CLOSE_CONN_RES,
						BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
				return false;
			}
			break;
			
		case CLIENT_STATUS_USERNAME_GOT:
			// In state 2 the client has acknowledged the message key; the interval is sent next
			// and the state moves to 3.
			if(action.equals("SET") && target.equals("MSGKEY")) {  // got ack, send alive interval
				clientStatus = CLIENT_STATUS_MSGKEY_ACK;
				String ss = String.valueOf(KEEP_ALIVE_INTERVAL);
				writeString(String.format(SET_ALIVEINT_CMD,
						BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), KEEP_ALIVE_INTERVAL));
			} else if(action.equals("CLOSE") && target.equals("CONN")) {
				Log.i(TAG, "Client closed connection");
				return false;
			} else {
				String ss = String.format(INVALID_RESPONSE_MSG, action + " " + target);
				writeString(String.format(CLOSE_CONN_RES,
						BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
				return false;
			}
			break;
			
		case CLIENT_STATUS_MSGKEY_ACK:
			// The ALIVEINT ack completes the handshake; from here run applies the keep-alive
			// timeout.
			if(action.equals("SET") && target.equals("ALIVEINT")) {
				Log.d(TAG, "Keep alive interval sent, waiting for notify and/or keep alive...");
				onClientLogon(accountId, accountName, appId, msgKey);
				clientStatus = CLIENT_STATUS_ALIVEINT_ACK;
			} else if(action.equals("CLOSE") && target.equals("CONN")) {
				Log.i(TAG, "Client closed connection");
				return false;
			} else {
				String ss = String.format(INVALID_RESPONSE_MSG, action + " " + target);
				writeString(String.format(CLOSE_CONN_RES,
						BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
				return false;
			}
			break;
			
		case CLIENT_STATUS_ALIVEINT_ACK:
			// Logged-on state: keep-alives are echoed, receipts are recorded and client messages
			// are parsed.
			if(action.equals("SET") && target.equals("ALIVE")) {
				Log.d(TAG, "Received keep alive message");
				writeString(SET_ALIVE_ACK);
			} else if(action.equals("PUSH") && target.equals("MSG")) {
				Log.d(TAG, "Received confirmed message");
				msgConfirmed = true;
			} else if(action.equals("SEND") && target.equals("MSG")) {
				// Account, Id, Secure and Format come from the head; a missing Format means json.
				String receiverAccount = fields.get(FIELD_ACTION_ACCOUNT.toUpperCase());
				String sendId = fields.get(FIELD_ACTION_ID.toUpperCase());
				boolean msgSecure = "TRUE".equalsIgnoreCase(fields.get(FIELD_MSG_SECURE.toUpperCase()));
				String msgFormat = fields.get(FIELD_MSG_FORMAT.toUpperCase());
				if (msgFormat == null)
					msgFormat = MSG_FORMAT_DEFAULT;
				String msgText = body;
				if(msgSecure) {
					// Uses the negotiated msgKey; a DESCryptException propagates to run, which
					// reports it and closes the socket.
					msgText = Crypt.desDecrypt(body, msgKey);
				}
				MyMessage msg = null;
				String err = null;
				if(!MSG_FORMAT_JSON.equals(msgFormat)) {
					err = String.format("Invalid message format: %s(only %s supported)",
							msgFormat, MSG_FORMAT_JSON);
				} else {
					try {
						msg = MyMessage.extractMessage(msgText);
					} catch (JSONException e1) {
						Log.w(TAG, e1.getMessage());
						err = "JSON error: " + e1.getMessage();
					} catch (ParseException e2) {
						Log.w(TAG, e2.getMessage());
						err = "Parse error: " + e2.getMessage();
					}
				}
				if(err != null) {  // error
					writeString(String.format(CLOSE_CONN_RES, 
							BODY_BYTE_LENGTH ? err.getBytes("UTF-8").length : err.length(), err));
					return false;
				} else if( msg != null) {
					// A missing Account or "peer" is delivered locally; any other account gets a
					// SEND MSG failure with code 1 while the connection stays open.
					if (receiverAccount == null || receiverAccount.equals(RECEIVER_ACCOUT_PEER)) {
						writeString(String.format(SEND_MSG_SUCCESS_RES, sendId));
						onNewMessageReceived(appId, accountId, accountName, sendId, msg);
					} else {
						writeString(String.format(SEND_MSG_FAILED_RES, sendId,
								BODY_BYTE_LENGTH ? FORWARD_PROHIBITED_MSG.getBytes("UTF-8").length + 2 : FORWARD_PROHIBITED_MSG.length() + 2,
										1, FORWARD_PROHIBITED_MSG));
					}
				}
			}
			// Other actions in this state are ignored and the connection stays open.
			break;
			
		// Reached only if clientStatus holds a value outside the five states.
		default:
			String ss = String.format(INVALID_ACTION_MSG, action + " " + target);
			writeString(String.format(CLOSE_CONN_RES,
					BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), ss));
			return false;
		}
		return true;
	}

	/**
	 * Runs on the worker thread and maps the message title to a handler code; for three of the
	 * titles the body rides along in obj as a question id. Messages with any other title are
	 * dropped.
	 */
	private void onNewMessageReceived(String appId, String accountId,
			String accountName, String sendId, MyMessage msg) {
		// push_questionbody
		if(msg.getTitle().equals("push_questionbody")) {
			Message messg = new Message();
			messg.what = PUSH_QUESTIONBODY_REQUEST;
			mHandler.sendMessage(messg);
		}
		// restore_source_file
		else if(msg.getTitle().equals("restore_source_files")) {
			Message messg = new Message();
			messg.what = RESTORE_SOURCE_FILE_NOTIFY;
			messg.obj = msg.getBody();
			mHandler.sendMessage(messg);
		}
		// operate_done
		else if(msg.getTitle().equals("operate_done")) {
			Message messg = new Message();
			messg.what = OPERATE_DONE_NOTIFY;
			messg.obj = msg.getBody();
			mHandler.sendMessage(messg);
		}
		// open_result_file
		else if(msg.getTitle().equals("open_result_file")) {
			Message messg = new Message();
			messg.what = OPEN_RESULT_FILE_NOTIFY;
			messg.obj = msg.getBody();
			mHandler.sendMessage(messg);
		}
	}

	/**
	 * Called once the user is accepted, or directly when no login is needed. Plain sessions move
	 * to state 3 and send the keep-alive interval. Secure sessions create msgKey, send it in SET
	 * MSGKEY and wait in state 2 for the ack.
	 */
	void nextStep() throws IOException, DESCryptException {
		// whether to do msg encryption
		if(!secureMessage) {  // plain msg, send alive interval directly
			clientStatus = CLIENT_STATUS_MSGKEY_ACK;
			String ss = String.valueOf(KEEP_ALIVE_INTERVAL);
			writeString(String.format(SET_ALIVEINT_CMD,
					BODY_BYTE_LENGTH ? ss.getBytes("UTF-8").length : ss.length(), KEEP_ALIVE_INTERVAL));
		} else {
			clientStatus = CLIENT_STATUS_USERNAME_GOT;
			// make msg key
			msgKey = Crypt.makeMsgKey();
			
			// send msg key by plain or encrypted way
			String msgKeyBody = null;
			// The key is encrypted with protectKey only when login itself is secure; otherwise it
			// is sent as plain text.
			if (secureLogin)
				msgKeyBody = Crypt.desEncrypt(msgKey, protectKey);
			else
				msgKeyBody = msgKey;
			writeString(String.format(SET_MSGKEY_CMD,
					secureLogin ? "true" : "false", 
							BODY_BYTE_LENGTH ? msgKeyBody.getBytes("UTF-8").length : msgKeyBody.length(), msgKeyBody));
		}
	}

	/**
	 * Clears everything about the current packet except headInput, which may already hold the
	 * start of the next one.
	 */
	private void resetPacketStaus() {
		waitForHead = true;
		actionLineFound = false;
		target = "";
		action = "";
		fields.clear();
		bodyByteLength = false;
		bodyLength = 0;
		body = "";
		unhandledInput = new byte[0];
	}

	/**
	 * Every reply is UTF-8 encoded and written to the current connection's stream.
	 */
	private void writeString(String str) throws UnsupportedEncodingException, IOException {
		logSocket(str);
		out.write(str.getBytes("UTF-8"));
	}

	private void logSocket(String str) {
		if (TRACK_SOCKET) {
			Log.d(TAG, "Writing: ");
			Log.d(TAG, str);
		}
	}

	// handle push message
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		/**
		 * Each handled code becomes a broadcast whose "action" extra names the event; restore,
		 * done and open events also carry the message body as "questionId". Codes outside the five
		 * are ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == PUSH_QUESTIONBODY_REQUEST) {
				Intent intent = new Intent();
				intent.setAction("com.calvanix.koala.computer.PushService");
				intent.putExtra("action", "push_questionbody");
				PushService.this.sendBroadcast(intent);
			}
			else if(msg.what == RESTORE_SOURCE_FILE_NOTIFY) {
				Intent intent = new Intent();
				intent.setAction("com.calvanix.koala.computer.PushService");
				intent.putExtra("action", "restore_source_file");
				intent.putExtra("questionId", (String)(msg.obj));
				PushService.this.sendBroadcast(intent);
			}
			else if(msg.what == OPERATE_DONE_NOTIFY) {
				Intent intent = new Intent();
				intent.setAction("com.calvanix.koala.computer.PushService");
				intent.putExtra("action", "operate_done");
				intent.putExtra("questionId", (String)(msg.obj));
				PushService.this.sendBroadcast(intent);
			}
			else if(msg.what == OPEN_RESULT_FILE_NOTIFY) {
				Intent intent = new Intent();
				intent.setAction("com.calvanix.koala.computer.PushService");
				intent.putExtra("action", "open_result_file");
				intent.putExtra("questionId", (String)(msg.obj));
				PushService.this.sendBroadcast(intent);
			}
			else if(msg.what == STOP_PUSH_NOTIFY) {
				Intent intent = new Intent();
				intent.setAction("com.calvanix.koala.computer.PushService");
				intent.putExtra("action", "stop_push");
				PushService.this.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Sets mExitNow and waits for the worker, which notices it within one read timeout (1000 ms)
	 * or accept timeout (500 ms).
	 */
	private void closeListenThread() {
		if(mThread != null && mThread.isAlive()) {
			mExitNow = true;
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
