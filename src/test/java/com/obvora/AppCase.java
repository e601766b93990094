package com.obvora;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.obvora.common.ObvoRa_Data;
import com.obvora.host.HostRunner;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server's databases fresh from its schema, the image loader reset, this
 * device's id set, and helpers to arrange rows, start the app on them and read what the server then holds.
 */
@RunWith(HostRunner.class)
public abstract class AppCase
{
	protected static final String DEVICE = "device-1";
	protected ObvoRa_Data app;

	@Before
	public void freshServer() throws Exception
	{
		HostRunner.server.reset();
		app = (ObvoRa_Data) RuntimeEnvironment.getApplication();
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	/**
	 * The image loader is a process-wide singleton: each test is a fresh process, so it must start uninitialised,
	 * and pictures still loading for this test's views are dropped, so none is shown during the next test.
	 */
	@After
	public void stopPictures()
	{
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	/** Registers this device's user on the server and stores its index, as a finished first run leaves it. */
	protected int registerUser(String name) throws Exception
	{
		int no = insert("Insert Into FS_User (fb_device, fb_phone, fb_name, fb_date) Values (?, ?, ?, NOW())", DEVICE, DEVICE, name);
		app.oPrefs.edit().putInt("DBINdex", no).commit();
		return no;
	}

	/** The application starts again on the stored preferences and the server's rows, then ObvoRa opens. */
	protected ActivityController<ObvoRa> launch()
	{
		app.onCreate();
		ActivityController<ObvoRa> controller = Robolectric.buildActivity(ObvoRa.class).setup();
		idle();
		// ObvoRa initialises the image loader on a thread: it must not outlive this test and init with its context.
		try {
			for (int i = 0; i < 500 && !ImageLoader.getInstance().isInited(); i++)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return controller;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 5 s, idling the main looper, for what the app does on its other threads; fails if it never comes. */
	protected static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", done.call());
	}

	/** Points the app at a server on this machine that takes each request and never answers, until closed. */
	protected static AutoCloseable silentServer() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String url = ObvoRa_Data.sSystemURL;
		ObvoRa_Data.sSystemURL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
		return () -> {
			ObvoRa_Data.sSystemURL = url;
			socket.close();
		};
	}

	/** One of the device's content providers, which Robolectric lacks: a test answers its queries. */
	protected abstract static class DeviceProvider extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

		/** Registers this provider for the authority, as the device has it. */
		void register(String authority)
		{
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			attachInfo(RuntimeEnvironment.getApplication(), info);
			ShadowContentResolver.registerProviderInternal(authority, this);
		}
	}

	protected static Connection connect() throws Exception
	{
		Connection c = new org.mariadb.jdbc.Driver().connect(
				System.getProperty("obvora.server.jdbc", "jdbc:mariadb://127.0.0.1:3306/?user=root"), new Properties());
		c.setCatalog("New");
		return c;
	}

	/** Runs an insert with its values as parameters and returns the new row's key. */
	protected static int insert(String sql, Object... values) throws Exception
	{
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			return keys.next() ? keys.getInt(1) : 0;
		}
	}

	/** The rows of a query, column label to text. */
	protected static List<Map<String, String>> rows(String sql, Object... values) throws Exception
	{
		List<Map<String, String>> rows = new ArrayList<>();
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
