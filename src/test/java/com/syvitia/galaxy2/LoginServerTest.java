package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGSDKConstant.IGGAppConfigContentFormat;
import com.syvitia.sdk.IGGSDKConstant.IGGAppSource;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGAppConfig;
import com.syvitia.sdk.service.IGGAppConfigService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.Device;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginServerTest extends ServiceCase {

	@Test
	public void getLoginServerHandsTheEngineTheConfiguredServer() throws Exception {
		launch();
		// await is given the mark taken before the command, so it matches an engine call made
		// after this point rather than one from launch.
		int mark = Device.mark();
		device.command("GetLoginServer");
		assertEquals("engine <- invokeInitLoginServer(login.galaxy.example, 8101)", device.await("invokeInitLoginServer", mark));
	}

	@Test
	public void theConfigFallsBackToTheDynamicCdnAndCarriesItsHeaders() throws Exception {
		launch();
		final Object[] got = new Object[2];
		IGGAppConfigService.AppConfigListener listener = new IGGAppConfigService.AppConfigListener() {
			@Override
			public void onAppConfigLoadFinished(IGGError result, IGGAppConfig appConfig) {
				// The config is stored before the result because waitFor stops as soon as got[0]
				// is set, so both slots are filled by then.
				got[1] = appConfig;
				got[0] = result;
			}
		};
		// Only the first config host is taken down, yet the load below still ends with a REMOTE
		// source, so the config comes from another host.
		StandIn.down("config.gamevendor.example", 4);
		new IGGAppConfigService().load("login_server", IGGAppConfigContentFormat.JSON, listener);
		Object[] r = waitFor(got);
		IGGAppConfig config = (IGGAppConfig) r[1];
		assertTrue(((IGGError) r[0]).isNone());
		assertEquals("{\"host\":\"login.galaxy.example\",\"port\":8101}", config.getRawString().trim());
		assertEquals("1207 REMOTE 2024-05-01 08:00:00", config.getId() + " " + config.getSource() + " " + config.getUpdateAt());

		// With both hosts down the listener gets a SYSTEM error and a null config instead of a
		// cached one.
		StandIn.down("config.gamevendor.example", 4);
		StandIn.down("config-snd.gamevendor.example", 4);
		new IGGAppConfigService().load("login_server", IGGAppConfigContentFormat.JSON, listener);
		r = waitFor(got);
		assertEquals(IGGError.Type.SYSTEM, ((IGGError) r[0]).getType());
		assertNull(r[1]);

		// A config served from the rescue source says so.
		File data = new File("target/rescue-data");
		File conf = new File(data, "appconf/" + GalaxyOnline2.GAME_ID + "/login_server.json");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "{}".getBytes("UTF-8"));
		// The headers file is keyed by the config's path under appconf, and its X-IGG-Source value
		// is what the loader is expected to report as RESCUE.
		Files.write(new File(data, "appconf_headers.json").toPath(),
				("{\"" + GalaxyOnline2.GAME_ID + "/login_server.json\": {\"X-IGG-Source\": \"rescue\"}}").getBytes("UTF-8"));
		System.setProperty("standin.data", data.getPath());
		try {
			new IGGAppConfigService().load("login_server", IGGAppConfigContentFormat.JSON, listener);
			assertEquals(IGGAppSource.RESCUE, ((IGGAppConfig) waitFor(got)[1]).getSource());
		} finally {
			// Cleared in finally so a failed assertion doesn't leave later tests reading rescue
			// data.
			System.clearProperty("standin.data");
		}
	}
}
