/*
 * Wraps the app's private preference file with typed get and put helpers for string, int, long and
 * boolean values. Each helper passes an accessor callback to a shared read or save routine. That
 * routine rejects a null or empty key, opens the same named preference file and runs the callback
 * while holding one shared lock, so accesses from different threads don't interleave. Writes
 * commit synchronously and return whether the commit succeeded.
 */
package com.lanveria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.common.LanveriaApp;

public class GameSetting {
	
	public static final String SYSINFOTIME = "sysinfotime";
	
	/**
	 * Name of the preference file every accessor opens; changing it points all reads and writes at
	 * a different store.
	 */
	public static final String SETTING_NAME = "settingPrefe";
	
	public static String CREATE_SHORTCUT = "create_shortcut";
	
	public static String RANDOMGUESTIDFLAG = "randomguestidflag";
	
	/**
	 * Zero-length array used only as the monitor guarding every preference access in this class.
	 */
	public static final byte[] _writer = new byte[0];
	
	/**
	 * Performs one read or write on the opened preferences and returns its result; the read and
	 * save routines call it under the lock.
	 */
	public interface ISharedPrefAccess<T> {
		public T access(SharedPreferences prefs);
	}
	
	
	/**
	 * Returns null without touching storage for a null or empty key; otherwise returns the
	 * accessor's result, and the accessor supplies its own default.
	 */
	private static <T>T readFromSharedPreferences(final String key, final T defVar, final ISharedPrefAccess<T> accessor) {
		if(key==null || key.length()<=0) {
			return null;
		}
		synchronized (_writer) {
			SharedPreferences settings = LanveriaApp.getApplication().getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			return accessor.access(settings);
		}
		
	}
	
	/**
	 * Returns false for a null or empty key; otherwise returns the accessor's result, which for
	 * the put helpers is the outcome of commit().
	 */
	public static <T>boolean saveToSharedPreferences(final String key, final ISharedPrefAccess<Boolean> accessor) {
		if(key==null || key.length()<=0) {
			return false;
		}
		synchronized (_writer) {
			SharedPreferences settings = LanveriaApp.getApplication().getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			return accessor.access(settings);
		}
		
	}

	public static String getString(final String key, final String defVal) {
		return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<String>() {
			@Override
			public String access(SharedPreferences prefs) {
				return prefs.getString(key, defVal);
			}
		});
		
	}
	
	public static boolean putString(final String key, final String value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
			@Override
			public Boolean access(SharedPreferences prefs) {
				// commit() writes synchronously and returns false if the write to storage failed.
				return prefs.edit().putString(key, value).commit();
			}
		});
		
	}
	
	public static int getInt(final String key, final int defVal) {
		return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<Integer>() {
			@Override
			public Integer access(SharedPreferences prefs) {
				// Returns defVal when the key is absent; a key stored under another type makes
				// getInt throw ClassCastException.
				return prefs.getInt(key, defVal);
			}
		});
	}
	
	public static boolean putInt(final String key, final int value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
			@Override
			public Boolean access(SharedPreferences prefs) {
				return prefs.edit().putInt(key, value).commit();
			}
		});

	}
	
	public static long getLong(final String key, final long defVal) {
		return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<Long>() {
			@Override
			public Long access(SharedPreferences prefs) {
				return prefs.getLong(key, defVal);
			}
		});
	}
	
	public static boolean putLong(final String key, final long value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
			@Override
			public Boolean access(SharedPreferences prefs) {
				return prefs.edit().putLong(key, value).commit();
			}
		});

	} 
	
	public static boolean putBoolean(final String key, final boolean value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
			@Override
			public Boolean access(SharedPreferences prefs) {
				return prefs.edit().putBoolean(key, value).commit();
			}
		});

	}
	
	public static boolean getBoolean(final String key, final boolean defaultValue) {
		return readFromSharedPreferences(key, defaultValue, new ISharedPrefAccess<Boolean>() {
			@Override
			public Boolean access(SharedPreferences prefs) {
				return prefs.getBoolean(key, defaultValue);
			}
		});
	}

}
