/*
 * Tests the flow, model and channel services and the content provider. Each test expects empty
 * tables at its start. The tests cover flow numbering and reuse per device, model saving with name
 * suffixes, favourite channels ordered by credited watch time, and renames scoped by device and
 * model. They also check the provider's item URIs, its MIME types and its refusal of unknown URIs.
 */
package com.brivolio.at.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivolio.at.entity.Model;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Models, favourite channels and flow numbers through the provider. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void learnedModelIsNamedSavedListedAndDeletedWithItsFavourites() {
		FlowService flows = new FlowService(context);
		ModelService models = new ModelService(context);
		CHService chs = new CHService(context);
		// As ModelLearnActivity names a learned model: no freed number, so the next flow number.
		assertEquals(0, flows.getMinDeleteFlow(1));
		// Each getFlow call hands out the next number, starting at 0.
		assertEquals(0, flows.getFlow(1));
		assertEquals(1, flows.getFlow(1));
		models.saveModel(model("SonyTV1"), 1);
		// A second model with the same name is stored as "SonyTV1_2". The asserts below show the
		// later save is listed first.
		models.saveModel(model("SonyTV1"), 1);
		models.saveModel(model("SonyDVD1"), 3);
		List<Model> tvs = models.getModels(1);
		assertEquals(2, tvs.size());
		assertEquals("SonyTV1_2", tvs.get(0).getModelname());
		assertEquals("/sdcard/7pm/learn/tv/", tvs.get(0).getPath());
		assertEquals(1234, tvs.get(0).getRemoteid());
		// Without a device type, all three models are listed.
		assertEquals(3, models.getModels().size());

		int pid = tvs.get(0).getPid();
		chs.saveCH("12", 1, 1234, pid, 0);
		chs.saveCH("7", 1, 1234, tvs.get(1).getPid(), 0);
		// Favourites are filtered by device, remote id and model pid, so the other model's "7" is
		// not included.
		assertEquals(Arrays.asList("12"), chs.getfavch(1, 1234, pid));
		// ControlActivity's delete: the model, then its favourites.
		models.delete(pid);
		chs.delFav(pid);
		assertEquals(1, models.getModels(1).size());
		assertEquals(0, chs.getfavch(1, 1234, pid).size());
		// The remaining model keeps its own favourite.
		assertEquals(Arrays.asList("7"), chs.getfavch(1, 1234, tvs.get(1).getPid()));
	}

	@Test
	public void freedFlowNumbersAreHandedOutSmallestFirstPerDevice() {
		FlowService flows = new FlowService(context);
		flows.saveDeleteFlow(7, 1);
		flows.saveDeleteFlow(3, 1);
		// A duplicate freed number is handed out only once: after 3 comes 7, then 0.
		flows.saveDeleteFlow(3, 1);
		flows.saveDeleteFlow(2, 2);
		assertEquals(3, flows.getMinDeleteFlow(1));
		assertEquals(7, flows.getMinDeleteFlow(1));
		assertEquals(0, flows.getMinDeleteFlow(1));
		// Freed numbers are kept per device, so device 2's number is untouched by device 1's
		// calls.
		assertEquals(2, flows.getMinDeleteFlow(2));
	}

	@Test
	public void favouritesKeepTheLongestWatchedChannelsAndFollowRenames() {
		CHService chs = new CHService(context);
		// As ControlActivity records: save the new channel, credit the previous one its watch time.
		String[] chans = { "1", "2", "3", "4", "5", "6", "7" };
		// Six times for seven channels: each channel is credited when the next one is saved, so
		// "7" is never credited.
		long[] watched = { 100, 700, 300, 500, 200, 600 };
		for (int i = 0; i < chans.length; i++) {
			if (i > 0) {
				// Credits the channel just left with its time, before the new channel is saved.
				chs.updateCHwatchtime(chans[i - 1], watched[i - 1], 1);
			}
			chs.saveCH(chans[i], 1, 1234, 10, 0);
		}
		// Descending credited time 700, 600, 500, 300, 200, then "7" with none. "1", credited 100,
		// is not in the list.
		assertEquals(Arrays.asList("2", "6", "4", "3", "5", "7"), chs.getfavch(1, 1234, 10));

		// updateCHnum renames the channel for its device only.
		ContentValues other = new ContentValues();
		other.put(ATContract.Favch.COLUMN_NAME_CH, "4");
		other.put(ATContract.Favch.COLUMN_NAME_DEVICE_ID, 2);
		other.put(ATContract.Favch.COLUMN_NAME_MODEL_ID, 20);
		// Adds a device-2 row for channel "4" directly through the provider, bypassing CHService.
		context.getContentResolver().insert(ATContract.Favch.CONTENT_URI, other);
		chs.updateCHnum("4", "40", 1);
		// The renamed channel keeps its place in the order.
		assertEquals(Arrays.asList("2", "6", "40", "3", "5", "7"), chs.getfavch(1, 1234, 10));
		assertEquals(Arrays.asList("4"), chs.getfavch(2, 0, 20));
		// FavCHActivity's edit: within the device and model.
		chs.updatefavch("3", "33", 1, 10);
		assertEquals(Arrays.asList("2", "6", "40", "33", "5", "7"), chs.getfavch(1, 1234, 10));
		// Another device's save of channel 2 leaves this model's 2 where it is.
		chs.saveCH("2", 2, 0, 20, 0);
		assertEquals(Arrays.asList("2", "6", "40", "33", "5", "7"), chs.getfavch(1, 1234, 10));
	}

	@Test
	public void itemUrisReachOneRowAndUnknownUrisAreRefused() {
		ModelService models = new ModelService(context);
		models.saveModel(model("A"), 1);
		models.saveModel(model("B"), 1);
		// Index 1 is "A", since the later-saved "B" is listed first.
		int pidA = models.getModels(1).get(1).getPid();
		models.updateModel(99, pidA);
		models.editname(pidA, "A2");
		List<Model> list = models.getModels(1);
		assertEquals("A2", list.get(1).getModelname());
		assertEquals(99, list.get(1).getRemoteid());
		// updateModel changed only the row with pidA; B keeps 1234.
		assertEquals(1234, list.get(0).getRemoteid());

		ContentResolver cr = context.getContentResolver();
		// An item URI is the collection URI with the pid appended.
		Uri item = Uri.withAppendedPath(ATContract.Model.CONTENT_URI, String.valueOf(pidA));
		Cursor c = cr.query(item, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(ATContract.Model.CONTENT_ITEM_TYPE, cr.getType(item));
		assertEquals(ATContract.Flow.CONTENT_TYPE, cr.getType(ATContract.Flow.CONTENT_URI));

		Uri unknown = Uri.parse("content://" + ATContract.CONTENT_AUTHORITY + "/nothing");
		refused(() -> cr.getType(unknown));
		// Inserting on an item URI is refused like any unknown URI.
		refused(() -> cr.insert(item, new ContentValues()));
		refused(() -> cr.insert(unknown, new ContentValues()));
		refused(() -> cr.query(unknown, null, null, null, null));
		refused(() -> cr.update(unknown, new ContentValues(), null, null));
		refused(() -> cr.delete(unknown, null, null));
		// The refused calls left the stored models unchanged.
		assertEquals(2, models.getModels(1).size());
	}

	private static Model model(String name) {
		Model m = new Model();
		m.setRemoteid(1234);
		m.setModelname(name);
		m.setPath("/sdcard/7pm/learn/tv/");
		return m;
	}

	/**
	 * An accepted call reaches fail, whose AssertionError is not caught here, so the test fails.
	 */
	private static void refused(Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException | UnsupportedOperationException expected) {
		}
	}
}
