/*
 * Writes values into an Android Parcel as tagged fields, each starting with an int header whose
 * low 16 bits hold the field id. Fixed-size values put their byte size in the high 16 bits.
 * Variable-size values put 0xFFFF there, write a zero length placeholder, and backfill the real
 * length with fillLength once the payload is written. beginHeader and finishHeader wrap a whole
 * object the same way, so a caller must pass the position returned by beginHeader to finishHeader
 * after writing all of the fields. Elements of arrays and lists are each prefixed by their own
 * byte length, or by 0 when the element is null.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {

	public static int beginHeader(Parcel out) {
		// Uses 20293 as the field id of the outer wrapper and returns the payload start for
		// finishHeader.
		return writeLengthPlaceholder(out, 20293);
	}

	public static void finishHeader(Parcel out, int pos) {
		fillLength(out, pos);
	}

	public static void writeBoolean(Parcel out, int field, boolean value) {
		writeHeader(out, field, 4);
		out.writeInt(value ? 1 : 0);
	}

	public static void writeBundle(Parcel out, int field, Bundle bundle, boolean nullAllowed) {
		if (bundle == null) {
			// With nullAllowed, a header of size 0 marks the field as present but null; otherwise
			// nothing at all is written for the field.
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		out.writeBundle(bundle);
		fillLength(out, pos);
	}

	public static void writeFloat(Parcel out, int field, float value) {
		writeHeader(out, field, 4);
		out.writeFloat(value);
	}

	public static void writeBinder(Parcel out, int field, IBinder value, boolean nullAllowed) {
		if (value == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		out.writeStrongBinder(value);
		fillLength(out, pos);
	}

	public static void writeInt(Parcel out, int field, int value) {
		writeHeader(out, field, 4);
		out.writeInt(value);
	}

	public static void writeIntArray(Parcel out, int field, int[] values, boolean nullAllowed) {
		if (values == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		out.writeIntArray(values);
		fillLength(out, pos);
	}

	public static void writeLong(Parcel out, int field, long value) {
		// A long takes 8 bytes, so its header carries size 8 instead of 4.
		writeHeader(out, field, 8);
		out.writeLong(value);
	}

	public static void writeParcelable(Parcel out, int field, Parcelable value, int flags, boolean nullAllowed) {
		if (value == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		value.writeToParcel(out, flags);
		fillLength(out, pos);
	}

	public static void writeString(Parcel out, int field, String value, boolean nullAllowed) {
		if (value == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		out.writeString(value);
		fillLength(out, pos);
	}

	public static void writeStringList(Parcel out, int field, List<String> value, boolean nullAllowed) {
		if (value == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		out.writeStringList(value);
		fillLength(out, pos);
	}

	public static void writeParcelableArray(Parcel out, int field, Parcelable[] value, int flags, boolean nullAllowed) {
		if (value == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		int count = value.length;
		// The element count comes first, then one length-prefixed entry per element.
		out.writeInt(count);
		for (int index = 0; index < count; ++index) {
			Parcelable element = value[index];
			if (element == null) {
				out.writeInt(0);
			} else {
				writeNestedParcelable(out, element, flags);
			}
		}
		fillLength(out, pos);
	}

	public static void writeParcelableList(Parcel out, int field, List<? extends Parcelable> values, boolean nullAllowed) {
		if (values == null) {
			if (nullAllowed) writeHeader(out, field, 0);
			return;
		}
		int pos = writeLengthPlaceholder(out, field);
		int count = values.size();
		out.writeInt(count);
		for (int index = 0; index < count; ++index) {
			Parcelable element = values.get(index);
			if (element == null) {
				out.writeInt(0);
			} else {
				// List elements are always written with flags 0, unlike the array variant, which
				// passes the caller's flags.
				writeNestedParcelable(out, element, 0);
			}
		}
		fillLength(out, pos);
	}

	private static int writeLengthPlaceholder(Parcel out, int field) {
		// For field 3 this writes 0xFFFF0003, then a zero int that fillLength later overwrites.
		out.writeInt(0xFFFF0000 | field);
		out.writeInt(0);
		return out.dataPosition();
	}

	private static void fillLength(Parcel out, int startPos) {
		int pos = out.dataPosition();
		// The length slot sits just before startPos, and the length excludes the header itself; a
		// 12-byte payload stores 12.
		out.setDataPosition(startPos - 4);
		out.writeInt(pos - startPos);
		// Restores the end position so later writes append after the payload instead of
		// overwriting it.
		out.setDataPosition(pos);
	}

	private static void writeHeader(Parcel out, int field, int valueSize) {
		// For field 2 with 4 bytes this writes 0x00040002; the field id must fit in 16 bits.
		out.writeInt(field | (valueSize << 16));
	}

	private static void writeNestedParcelable(Parcel out, Parcelable value, int flags) {
		int startPos = out.dataPosition();
		// This int is a placeholder that is overwritten below with the element's payload length.
		out.writeInt(1);
		int startPos2 = out.dataPosition();
		value.writeToParcel(out, flags);
		int pos = out.dataPosition();
		out.setDataPosition(startPos);
		out.writeInt(pos - startPos2);
		out.setDataPosition(pos);
	}
}
