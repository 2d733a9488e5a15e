/*
 * Runs the app by hand. main hands its arguments to Session through a system property and runs it
 * with JUnitCore under RobolectricTestRunner, so the app gets an Android environment. Session
 * starts the app through Host and reads commands one per line. After each command it settles,
 * prints the screen and lists the starts of other screens. A command that throws a
 * RuntimeException is printed with "!" and the session goes on. quit or the end of input ends the
 * session, and the server stops in finally.
 */
package com.quadator.push.msg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.baidu.android.pushservice.PushSender;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.time.Duration;

/**
 * Starts the app in Robolectric (see Host) and prints what the screen shows, then takes commands,
 * one a line, from its arguments or else from standard input, and prints the screen after each.
 * See README.md for the commands.
 */
public class Start {

	public static void main(String[] args) {
		// JUnitCore builds Session itself, so the commands travel as a property: one argument per
		// line.
		if (args.length > 0) System.setProperty("start.commands", String.join("\n", args));
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		// Exit status 1 means the session failed outside a command, for example when Host could
		// not start its server.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			Host host = new Host();
			try {
				host.start();
				show(host);
				String commands = System.getProperty("start.commands");
				BufferedReader in = new BufferedReader(commands != null ? new StringReader(commands)
						: new InputStreamReader(System.in, "UTF-8"));
				for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
					if (line.trim().length() == 0) continue;
					System.out.println("> " + line.trim());
					try {
						command(host, line.trim());
						host.settle();
						show(host);
					} catch (RuntimeException e) {
						System.out.println("! " + e);
					}
				}
			} finally {
				host.stop();
			}
		}
	}

	static void command(Host host, String line) {
		// The limit of 5 keeps extra spaces in the last word. "contact 1 0912345678 林先生
		// 02-12345678" gives exactly five words. rest is the line after the command word.
		String[] word = line.split("\\s+", 5);
		String rest = word.length > 1 ? line.substring(word[0].length()).trim() : "";
		// For "type edtxtName 王 小明", rest is "edtxtName 王 小明" and the text set is "王 小明".
		if (word[0].equals("type")) {
			((TextView) host.find(word[1])).setText(rest.substring(word[1].length()).trim());
		} else if (word[0].equals("click")) {
			host.find(rest).performClick();
		} else if (word[0].equals("back")) {
			host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (word[0].equals("wait")) {
			// wait advances the looper's clock by that many seconds, so timed work such as the
			// list's reload runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
		} else if (word[0].equals("restart")) {
			host.restart();
		} else if (word[0].equals("approve")) {
			host.server.approve(Integer.parseInt(word[1]), word[2]);
		} else if (word[0].equals("reject")) {
			host.server.reject(Integer.parseInt(word[1]), word[2]);
		} else if (word[0].equals("notice")) {
			// Limit 3 keeps a notice with spaces whole: "notice 1 今日 公告" sets "今日 公告".
			host.server.setNotice(Integer.parseInt(word[1]), line.split("\\s+", 3)[2]);
		} else if (word[0].equals("send")) {
			host.server.sendMessage(Integer.parseInt(word[1]), word[2], line.split("\\s+", 4)[3]);
		} else if (word[0].equals("contact")) {
			host.server.setContact(Integer.parseInt(word[1]), word[2], word[3], word[4]);
		} else if (word[0].equals("push")) {
			PushSender.sendMessage(host.app, rest);
		} else if (word[0].equals("notify")) {
			// "notify 1 帳單 | 本月帳單已寄出" gives title "帳單" and text "本月帳單已寄出" with builder 1. Without
			// "|", text[1] throws and the command is reported.
			String[] text = line.split("\\s+", 3)[2].split("\\|", 2);
			PushSender.sendNotification(host.app, text[0].trim(), text[1].trim(), Integer.parseInt(word[1]));
		} else {
			throw new IllegalArgumentException("no such command: " + word[0]);
		}
	}

	private static void show(Host host) {
		System.out.print(host.screen());
		for (android.content.Intent intent : host.elsewhere) System.out.println("== started elsewhere: " + intent);
		// Clearing after printing reports each start only once.
		host.elsewhere.clear();
	}
}
