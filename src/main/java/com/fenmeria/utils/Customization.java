/*
 * Resolves a class from the fully qualified name held in a string resource and creates it by
 * reflection, through the public constructor that matches the given parameter types.
 * getSingletonClassInstance caches instances by that name for the whole process, under the class
 * lock.
 */
package com.fenmeria.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * Loads the classes named in the customization_* string resources, so a build can swap in its own
 * classes. Failures give null.
 */
public class Customization
{
	private static final HashMap<String, Object> singletons = new HashMap<String, Object>();

	public static Class<?> getClassDefinition(Context context, int id)
	{
		try
		{
			// An unknown name or resource gives null.
			return Class.forName(context.getString(id));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Object getClassInstance(Context context, int id)
	{
		// Null parameter types select the public no-argument constructor.
		return getClassInstanceWithParams(context, id, null, null);
	}

	public static Object getClassInstanceWithParams(Context context, int id, Class<?>[] paramClasses, Object[] params)
	{
		try
		{
			// A null class from getClassDefinition throws here and is caught, so that case also
			// yields null.
			return getClassDefinition(context, id).getConstructor(paramClasses).newInstance(params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One instance per class name for the whole process.
	 */
	public static synchronized Object getSingletonClassInstance(Context context, int id, Class<?>[] paramClasses, Object[] params)
	{
		String name = context.getString(id);
		Object instance = singletons.get(name);
		if (instance == null)
		{
			instance = getClassInstanceWithParams(context, id, paramClasses, params);
			// Failed creations are not cached, so a later call tries again.
			if (instance != null)
				singletons.put(name, instance);
		}
		return instance;
	}

	public static Object GetStaticMember(Context context, int id, String field)
	{
		try
		{
			// Reads a public static field, where a field holding null looks the same as a failure.
			return getClassDefinition(context, id).getField(field).get(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
