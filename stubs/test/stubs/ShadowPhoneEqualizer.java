package stubs;

import android.app.Application;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Device stand-in: answers as a phone's five-band equalizer does (Robolectric's own reports no
 * bands' frequencies, no range and no presets), and usePreset sets each band to the preset's level.
 * As on a phone, of the unreleased equalizers on a session the one with the highest priority, of
 * equal ones the newest, has control, and the others' settings fail.
 */
@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {
	private static final int[] CENTER_MILLIHERTZ = { 60000, 230000, 910000, 3600000, 14000000 };
	private static final short MIN_LEVEL = -1500;
	private static final short MAX_LEVEL = 1500;
	private static final String[] PRESET_NAMES = { "Normal", "Classical", "Dance", "Flat", "Pop" };
	private static final short[][] PRESET_LEVELS = { { 300, 0, 0, 0, 300 }, { 500, 300, -200, 400, 400 },
			{ 600, 0, 200, 400, 100 }, { 0, 0, 0, 0, 0 }, { -100, 200, 500, 100, -200 } };
	// Unreleased equalizers of the application's process, in order of control.
	private static final List<ShadowPhoneEqualizer> EQUALIZERS = new ArrayList<>();
	private static Application process;

	@RealObject
	private Equalizer realEqualizer;
	private int priority;
	private int session;

	@Implementation
	protected void __constructor__(int priority, int audioSession) {
		Shadow.invokeConstructor(Equalizer.class, realEqualizer, ClassParameter.from(int.class, priority),
				ClassParameter.from(int.class, audioSession));
		this.priority = priority;
		this.session = audioSession;
		if (process != RuntimeEnvironment.getApplication()) {
			// A new test's application is a new process: the last one's equalizers are gone.
			process = RuntimeEnvironment.getApplication();
			EQUALIZERS.clear();
		}
		int place = 0;
		while (place < EQUALIZERS.size() && EQUALIZERS.get(place).priority > priority) {
			place++;
		}
		EQUALIZERS.add(place, this);
	}

	private boolean hasControl() {
		for (ShadowPhoneEqualizer equalizer : EQUALIZERS) {
			if (equalizer.session == session) {
				return equalizer == this;
			}
		}
		return false;
	}

	@Override
	@Implementation
	protected void native_release() {
		EQUALIZERS.remove(this);
		super.native_release();
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
		int index = key.limit() >= 8 ? key.getInt(4) : 0;
		switch (key.getInt(0)) {
		case Equalizer.PARAM_NUM_BANDS:
			return answer(buffer(2).putShort((short) CENTER_MILLIHERTZ.length));
		case Equalizer.PARAM_LEVEL_RANGE:
			return answer(buffer(4).putShort(MIN_LEVEL).putShort(MAX_LEVEL));
		case Equalizer.PARAM_BAND_LEVEL:
			return answer(buffer(2).putShort((short) 0));
		case Equalizer.PARAM_CENTER_FREQ:
			return answer(buffer(4).putInt(CENTER_MILLIHERTZ[index]));
		case Equalizer.PARAM_GET_NUM_OF_PRESETS:
			return answer(buffer(2).putShort((short) PRESET_NAMES.length));
		case Equalizer.PARAM_GET_PRESET_NAME:
			// The whole zero-padded buffer, so a shorter name ends the longer one read before it.
			return answer(buffer(Equalizer.PARAM_STRING_SIZE_MAX).put(PRESET_NAMES[index].getBytes(StandardCharsets.ISO_8859_1)));
		default:
			return super.getDefaultParameter(parameter);
		}
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}

	private static Optional<ByteBuffer> answer(ByteBuffer value) {
		value.rewind();
		return Optional.of(value);
	}

	@Override
	@Implementation
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		if (!hasControl()) {
			return Equalizer.ERROR_INVALID_OPERATION;
		}
		if (Equalizer.PARAM_CURRENT_PRESET == ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0)) {
			short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
			for (int band = 0; band < CENTER_MILLIHERTZ.length; band++) {
				byte[] bandKey = buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
				byte[] level = buffer(2).putShort(PRESET_LEVELS[preset][band]).array();
				super.native_setParameter(8, bandKey, 2, level);
			}
		}
		return super.native_setParameter(psize, param, vsize, value);
	}
}
