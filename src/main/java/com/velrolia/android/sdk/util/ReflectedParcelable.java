/*
 * Parcels a subclass's own declared fields by reflection. writeToParcel writes each field value
 * with writeValue, skipping any that holds a Parcelable.Creator. The Parcel constructor reads the
 * values back in the same getDeclaredFields order with the same skip rule, so both sides must walk
 * the fields identically. Fields inherited from superclasses are not included. An access error is
 * logged and ends the loop part way through.
 */
package com.velrolia.android.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class ReflectedParcelable implements Parcelable { 

	public ReflectedParcelable() {
		
	}

	public int describeContents() {
		return 0;
	}

	protected ReflectedParcelable(Parcel in) {
		Field[] fields = this.getClass().getDeclaredFields();
		try {
			for (Field field : fields) {
				Object value = field.get(this);
				if (!(value instanceof Parcelable.Creator<?>)) {
					// readValue must run once for each value written, in the same order, or every
					// later field would get the wrong value.
					field.set(this, in.readValue(null));
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(e);
		} catch (IllegalAccessException e) {
			Log.e(e);
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		Field[] fields = this.getClass().getDeclaredFields();
		try {
			for (Field field : fields) {
				Object value = field.get(this);
				if (!(value instanceof Parcelable.Creator<?>)) {
					dest.writeValue(value);
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(e);
		} catch (IllegalAccessException e) {
			Log.e(e);
		}
	}

}
