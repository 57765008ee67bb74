package com.brivolio.at.wav;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import com.brivolio.at.AppRun;

/**
 * An IR signal recorded as PCM is decoded into pulses (IRDecoder), stored as key records in a
 * code file, and that file is split into one wave per key (ParseConfig.readConfig).
 */
@RunWith(RobolectricTestRunner.class)
public class IrCodeRoundTripTest {
	private static final String LEARN = "/sdcard/7pm/learn";
	private final File created = AppRun.topmostMissing(new File(LEARN));
	private final File[] mine = { new File(LEARN + "/rt.pcm"), new File(LEARN + "/rt-tv"), new File(LEARN + "/rt-waves") };

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		for (File f : mine) {
			AppRun.delete(f);
		}
		if (created != null) {
			AppRun.delete(created);
		}
	}

	@Test
	public void recordedSignalBecomesPulsesCodeFileAndKeyWaves() throws Exception {
		// The receiver's signal, marks high and spaces low: two frames, then the next frame's mark.
		int[] lengths = { 40, 20, 15, 15, 15, 300, 40, 20, 15, 15, 15, 300, 40 };
		final short[] signal = new short[100 + 850 + 100];
		for (int p = 0, at = 100; p < lengths.length; at += lengths[p++]) {
			Arrays.fill(signal, at, at + lengths[p], (short) (p % 2 == 0 ? 16000 : -16000));
		}
		final int[] fed = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, fed[0]++) {
					buf[offset + i] = fed[0] < signal.length ? signal[fed[0]] : 0;
				}
				return size;
			}
		});
		IRDecoder decoder = new IRDecoder();
		decoder.startRecord();
		decoder.openPcmFile(mine[0].getPath());
		while (fed[0] < signal.length) {
			decoder.readAudioBuffer();
			decoder.writeAudio2PCM();
		}
		decoder.closePcmFile();
		decoder.stopRecord();

		// The first sample only sets the level, so the first mark counts one short.
		List<Integer> pulses = decoder.getAllPulseList(mine[0].getPath());
		assertEquals(Arrays.asList(39, 20, 15, 15, 15, 300, 40, 20, 15, 15, 15, 300, 40), pulses);
		ArrayList<Double> ir = decoder.getIrList(pulses);
		assertEquals(12, ir.size());

		// A code file of two records as the learner writes them (writePulseFile, key + ".w"); 1105
		// (11 pulses) is padded to 16 bytes, so 1100 after it is found only if the padding is skipped.
		String dir = mine[1].getPath() + "/";
		assertTrue(ParseConfig.writePulseFile(new ArrayList<Double>(ir.subList(0, 11)), dir, "1105.w"));
		assertTrue(ParseConfig.writePulseFile(ir, dir, "1100.w"));
		File code = new File(mine[1], "code.w");
		for (String record : new String[] { "1105.w", "1100.w" }) {
			Files.write(code.toPath(), Files.readAllBytes(new File(mine[1], record).toPath()), CREATE, APPEND);
		}
		assertTrue(ParseConfig.readConfig(mine[2].getPath(), code.getPath()));
		assertWave(new File(mine[2], "1100.wav"), pulses.subList(0, 12));
		assertWave(new File(mine[2], "1105.wav"), pulses.subList(0, 11));
	}

	@Test
	public void pulsesAreFoundAfterRingingRisesUpToTheFilesLastSamples() throws Exception {
		IRDecoder decoder = new IRDecoder();
		assertEquals(0, decoder.getAllPulseList(LEARN + "/none.pcm").size());
		// Three 30-sample spaces and marks whose rise rings down once, a space, then a rise as the
		// file's last sample.
		ByteBuffer pcm = ByteBuffer.allocate(2 * 193).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 192; i++) {
			pcm.putShort((short) (i < 180 && i / 30 % 2 == 1 ? (i % 30 == 1 ? 15000 : 16000) : -16000));
		}
		pcm.putShort((short) 16000);
		new File(LEARN).mkdirs();
		Files.write(mine[0].toPath(), pcm.array());
		assertEquals(Arrays.asList(29, 30, 30, 30, 30, 30), decoder.getAllPulseList(mine[0].getPath()));
	}

	/**
	 * A key's wave: a valid header, a lead-in (silence, short burst, silence), then bursts and
	 * silences as long as the pulses (less the 10 us rounding), and after an odd count a silence of
	 * 360 times the last pulse.
	 */
	private static void assertWave(File wav, List<Integer> pulses) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(b.limit() - 8, b.getInt(4));
		assertEquals(b.limit() - 44, b.getInt(40));
		List<Integer> runs = new ArrayList<Integer>();
		boolean sound = false;
		for (int pos = 44; pos < b.limit(); pos += 4) {
			if ((b.getShort(pos) != 0) != sound || runs.isEmpty()) {
				sound = b.getShort(pos) != 0;
				runs.add(0);
			}
			runs.set(runs.size() - 1, runs.get(runs.size() - 1) + 1);
		}
		assertEquals(Arrays.asList(220, 8, 670), runs.subList(0, 3));
		int odd = pulses.size() % 2;
		assertEquals(3 + pulses.size() + odd, runs.size());
		for (int i = 0; i < pulses.size(); i++) {
			int lost = pulses.get(i) - runs.get(3 + i);
			assertTrue(wav + " pulse " + i + " lost " + lost, lost == 0 || lost == 1);
		}
		if (odd == 1) {
			int last = pulses.get(pulses.size() - 1);
			assertEquals(360.0 * last, runs.get(runs.size() - 1), 360);
		}
	}


}
