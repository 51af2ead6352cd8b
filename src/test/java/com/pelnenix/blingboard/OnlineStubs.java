package com.pelnenix.blingboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test support for the online accounts: the stand-in server on a data file the test writes, the
 * client settings pointed at it, an online network, a placed 4x2 widget, and a pump that runs the
 * services the app starts (one WorkerService and one BlingBoardWidgetService, as the host would).
 */
public class OnlineStubs
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final StubServer server;
	public final File data;
	public final int widgetId;
	private WorkerService worker;
	private BlingBoardWidgetService widgetService;
	private int startId;
	/** Every service intent the pump has run, in order. */
	public final java.util.List<Intent> delivered = new java.util.ArrayList<Intent>();

	/**
	 * One server for the whole run: twitter4j reads its addresses once per process (the request
	 * token's authorization URL comes from its global configuration), so the port must not change.
	 */
	private static StubServer shared;
	private static File sharedData;

	public OnlineStubs(String... lines) throws Exception
	{
		if (shared == null)
		{
			sharedData = File.createTempFile("stubdata", ".txt");
			sharedData.deleteOnExit();
			shared = new StubServer(0, sharedData);
			shared.start();
		}
		server = shared;
		data = sharedData;
		write(lines);
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("facebook.graph.url", base);
		System.setProperty("blingboard.gmail.feedURL", base + "mail/feed/atom");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BlingBoardWidget.class, R.layout.blingboardwidget4x2);
	}

	/** Empties the data file; the server itself stays up for the next test. */
	public void stop()
	{
		try
		{
			write();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** UTC time, minutes from now, as the data file writes it. */
	public static String at(int minutesFromNow)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
	}

	public void write(String... lines) throws Exception
	{
		Files.write(data.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void append(String line) throws Exception
	{
		Files.write(data.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Starts WorkerService with the action and runs the services it starts until done holds. */
	public void refresh(WorkerService.WorkerServiceActions action, BooleanSupplier done) throws Exception
	{
		Intent intent = new Intent(app, WorkerService.class).setAction(action.toString());
		deliver(intent);
		pump(done);
	}

	/** Runs the app's started services and the main looper until done holds (10 s at most). */
	public void pump(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			boolean ran = false;
			while ((next = shadowOf(app).getNextStartedService()) != null)
			{
				deliver(next);
				ran = true;
			}
			if (!ran && done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		java.io.File log = new java.io.File(app.getFilesDir(), "log.txt");
		throw new AssertionError("timed out; widget " + widgetText(R.id.txtTwitterMessageBody) + "/" + widgetText(R.id.txtGmailMessageSubject) + (log.exists() ? "; log: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : ""));
	}

	private void deliver(Intent intent)
	{
		String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
		Service target = null;
		if (cls.equals(WorkerService.class.getName()))
			target = worker != null ? worker : (worker = Robolectric.buildService(WorkerService.class, intent).create().get());
		else if (cls.equals(BlingBoardWidgetService.class.getName()))
			target = widgetService != null ? widgetService : (widgetService = Robolectric.buildService(BlingBoardWidgetService.class, intent).create().get());
		delivered.add(intent);
		if (target != null)
			target.onStartCommand(intent, 0, ++startId);
	}

	/** Text of a view of the placed widget. */
	public String widgetText(int id)
	{
		View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}
}
