package com.syvitia.galaxy2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Device;

/** Account jobs: the engine's answer to a command, and an SDK listener's. */
public abstract class AccountCase extends GameCase {
	static final String CGI = "cgi.gamevendor.example";

	/** The arguments of the engine's call of that name, awaited after the command. */
	String[] after(String command, String call) throws Exception {
		int mark = Device.mark();
		device.command(command);
		String line = device.await(call, mark);
		return line.substring(line.indexOf('(') + 1, line.length() - 1).split(", ", -1);
	}

	/** What the listener got: works the device until it filled the last place. */
	List<Object> until(final Object[] got) throws Exception {
		device.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got[got.length - 1] != null;
			}
		});
		return Arrays.asList(got);
	}
}
