/*
 * Decodes one page of configuration from the central into lists of names and settings, picking the
 * page by its first byte, and posts each list as a sticky EventBus message. Each name is a fixed
 * 16-byte field, decoded with the handler's charset and trimmed. Pages 1, 2, 4 and 8 carry user
 * and zone names, expander names, input names with settings, and output, phone and timer names.
 * Sticky posting lets subscribers that register later still receive the last list of each type.
 */
package pl.bralelix.perfectacontrol.features.central.service.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.perfectacontrol.database.domain.InputName;
import pl.bralelix.perfectacontrol.database.domain.Name;
import pl.bralelix.perfectacontrol.database.domain.OutputName;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ExpanderNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.PhoneNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.TimerNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.UserNamesMessage;
import pl.bralelix.perfectacontrol.features.central.service.message.name.ZoneNamesMessage;
import pl.bralelix.perfectacontrol.util.ByteUtils;

public class NameReadHandler implements CentralCommandHandler {

	/**
	 * Name fields start after the page-number byte at index 0.
	 */
	private static final int ONE_BYTE = 1;

	private static final int BITS_IN_BYTE = 8;

	private static final int BYTES_PER_NAME = 16;

	private static final int NUMBER_OF_USER_NAMES = 16;

	private static final int NUMBER_OF_INPUT_NAMES = 32;

	private static final int NUMBER_OF_INPUT_TYPES = 32;

	private static final int NUMBER_OF_EXPANDER_NAMES = 32;

	private static final int NUMBER_OF_OUTPUT_NAMES = 16;

	private static final int NUMBER_OF_PHONE_NAMES = 8;

	private static final int NUMBER_OF_TIMER_NAMES = 8;

	/**
	 * Zone names follow the 16 user names at 1 + 16*16 = 257, and the second sits 16 bytes later
	 * at 273.
	 */
	private static final int FIRST_ZONE_NAME_IDX = 257;

	private static final int SECOND_ZONE_NAME_IDX = 273;

	private final Charset handlerCharset;

	private EventBus bus;

	public NameReadHandler(Charset handlerCharset, EventBus bus) {
		this.handlerCharset = handlerCharset;
		this.bus = bus;
	}

	@Override
	public void handle(byte[] data) {
		int pageNumber = ByteUtils.getInt(data[0]);
		// Only the exact values 1, 2, 4 and 8 are handled; any other page byte posts nothing.
		switch (pageNumber) {
		case (1):
			readUserNames(data);
			readZoneNames(data);
			break;
		case (2):
			readExpanderNames(data);
			break;
		case (4):
			readInputNames(data);
			break;
		case (8):
			readOutputNamesAndState(data);
			readPhoneNames(data);
			readTimerNames(data);
			break;
		}
	}

	private void readUserNames(byte[] data) {
		UserNamesMessage namesMessage;
		List<Name> userNames = new ArrayList<>();
		Name userName;
		// The 16 user names fill bytes 1 to 256.
		for (int i = 0; i < NUMBER_OF_USER_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME, BYTES_PER_NAME, handlerCharset).trim();
			userName = new Name(null, nameValue, i, null);
			userNames.add(userName);
		}
		namesMessage = new UserNamesMessage(userNames);
		// bus is used directly with no default fallback, so the handler must be built with a
		// non-null bus.
		bus.postSticky(namesMessage);
	}

	private void readZoneNames(byte[] data) {
		ZoneNamesMessage namesMessage;
		List<Name> zoneNames = new ArrayList<>();
		Name zoneName;
		String nameValue = ByteUtils.toAscii(data, FIRST_ZONE_NAME_IDX,
				BYTES_PER_NAME, handlerCharset).trim();
		zoneName = new Name(null, nameValue, 0, null);
		zoneNames.add(zoneName);
		nameValue = ByteUtils.toAscii(data, SECOND_ZONE_NAME_IDX,
				BYTES_PER_NAME, handlerCharset).trim();
		zoneName = new Name(null, nameValue, 1, null);
		zoneNames.add(zoneName);
		namesMessage = new ZoneNamesMessage(zoneNames);
		bus.postSticky(namesMessage);
	}

	private void readExpanderNames(byte[] data) {
		ExpanderNamesMessage namesMessage;
		List<Name> expanderNames = new ArrayList<>();
		Name expanderName;
		// The 32 expander names fill bytes 1 to 512.
		for (int i = 0; i < NUMBER_OF_EXPANDER_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME, BYTES_PER_NAME, handlerCharset).trim();
			expanderName = new Name(null, nameValue, i, null);
			expanderNames.add(expanderName);
		}
		namesMessage = new ExpanderNamesMessage(expanderNames);
		bus.postSticky(namesMessage);
	}

	private void readInputNames(byte[] data) {
		InputNamesMessage namesMessage;
		List<InputName> inputNames = new ArrayList<>();
		for (int i = 0; i < NUMBER_OF_INPUT_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME, BYTES_PER_NAME, handlerCharset).trim();
			InputName inputName = new InputName();
			inputName.setNumber(i);
			inputName.setName(nameValue);
			// Input types follow the 32 names at bytes 513 to 544, one byte per input.
			inputName.setType(ByteUtils.getInt(data[513 + i]));
			// Six 4-byte bitmaps start at 545, one bit per input. Input 10 gives byteNumber 1 and
			// bitNumber 2, so it reads first zone from data[546], second zone 550, night 554, day
			// 558, user block 562 and arm prevention 566.
			int byteNumber = i / BITS_IN_BYTE;
			int bitNumber = i - byteNumber * BITS_IN_BYTE;
			byte firstChannel = data[545 + byteNumber];
			byte secondChannel = data[545 + byteNumber + 4];
			byte nightChannel = data[545 + byteNumber + 8];
			byte dayChannel = data[545 + byteNumber + 12];
			byte userCanBlock = data[545 + byteNumber + 16];
			byte preventArmWhenViolated = data[545 + byteNumber + 20];
			inputName.setFirstZone(ByteUtils.getBit(firstChannel, bitNumber));
			inputName.setSecondZone(ByteUtils.getBit(secondChannel, bitNumber));
			inputName.setActiveNight(ByteUtils.getBit(nightChannel, bitNumber));
			inputName.setActiveDay(ByteUtils.getBit(dayChannel, bitNumber));
			// This bitmap is inverted: a set bit means the user cannot block the input.
			inputName.setUserCanBlock(!ByteUtils.getBit(userCanBlock, bitNumber));
			inputName.setPreventArmWhenViolated(ByteUtils.getBit(preventArmWhenViolated, bitNumber));
			inputNames.add(inputName);
		}
		namesMessage = new InputNamesMessage(inputNames);
		bus.postSticky(namesMessage);
	}

	private void readOutputNamesAndState(byte[] data) {
		OutputNamesMessage namesMessage;
		List<OutputName> outputNames = new ArrayList<>();
		// After 32 name slots, the existence bytes sit at positionShift + i + 1 = 513 + i, one per
		// output.
		Integer positionShift = 32 * BYTES_PER_NAME;
		for (int i = 0; i < NUMBER_OF_OUTPUT_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME,
					BYTES_PER_NAME, handlerCharset).trim();
			// The open and on flags come from the last 16 bytes of the page, one byte per output:
			// bit 0 gives open and bit 1 gives on.
			Boolean open = ByteUtils.getBit(
					data[data.length - NUMBER_OF_OUTPUT_NAMES * ONE_BYTE + i],
					0);
			Boolean on = ByteUtils.getBit(
					data[data.length - NUMBER_OF_OUTPUT_NAMES * ONE_BYTE + i],
					1);
			Integer outputExist = ByteUtils.byteArrayToInt(data, positionShift + i + ONE_BYTE, ONE_BYTE);
			outputNames.add(new OutputName(null, nameValue, i, open, on,
					outputExist, null));
			// setExists(true) is called only when the existence value is neither 0 nor 0xFF.
			// Otherwise exists keeps whatever the constructor gave it.
			if (outputExist != 0 && outputExist != 0xFF) 
				outputNames.get(i).setExists(true);
		}
		namesMessage = new OutputNamesMessage(outputNames);
		bus.postSticky(namesMessage);
	}

	private void readPhoneNames(byte[] data) {
		PhoneNamesMessage phoneNamesMessage;
		List<Name> phoneNames = new ArrayList<>();
		Name phoneName;
		// Phone names take name slots 16 to 23 (bytes 257 to 384) after the outputs. Their Name
		// index keeps the slot number, 16 to 23, instead of restarting at 0.
		for (int i = NUMBER_OF_OUTPUT_NAMES; i < NUMBER_OF_OUTPUT_NAMES + NUMBER_OF_PHONE_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME, BYTES_PER_NAME, handlerCharset).trim();
			phoneName = new Name(null, nameValue, i, null);
			phoneNames.add(phoneName);
		}
		phoneNamesMessage = new PhoneNamesMessage(phoneNames);
		bus.postSticky(phoneNamesMessage);
	}

	private void readTimerNames(byte[] data) {
		TimerNamesMessage timerNamesMessage;
		List<Name> timerNames = new ArrayList<>();
		Name timerName;
		// Timer names take slots 24 to 31 (bytes 385 to 512) and are indexed 24 to 31 in the same
		// way.
		for (int i = NUMBER_OF_OUTPUT_NAMES + NUMBER_OF_PHONE_NAMES; i < NUMBER_OF_OUTPUT_NAMES
				+ NUMBER_OF_PHONE_NAMES + NUMBER_OF_TIMER_NAMES; i++) {
			String nameValue = ByteUtils.toAscii(data, ONE_BYTE + i * BYTES_PER_NAME, BYTES_PER_NAME, handlerCharset).trim();
			timerName = new Name(null, nameValue, i, null);
			timerNames.add(timerName);
		}
		timerNamesMessage = new TimerNamesMessage(timerNames);
		bus.postSticky(timerNamesMessage);
	}

}
