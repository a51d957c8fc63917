/*
 * Stand-in for the embedded platform's support library (the platform can't be had here).
 */
package com.fenreren.support;

/**
 * Gives the implementation of a type: the class named by the system property whose key is the type's full name, made
 * with its no-argument constructor.
 */
public class DependencyInjectionHelper
{
	/**
	 * Gives a new instance of the implementation of a type.
	 * 
	 * @param type
	 *            the type.
	 * @return the implementation.
	 * @throws IllegalStateException
	 *             when no implementation is named or it can't be made.
	 */
	public static Object getImplementation(Class<?> type)
	{
		String implementationName = System.getProperty(type.getName());
		if (implementationName == null)
		{
			throw new IllegalStateException("No implementation named for " + type.getName());
		}
		try
		{
			return Class.forName(implementationName).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Can't make " + implementationName, e);
		}
	}

	/**
	 * Gives a new instance of the implementation of a type.
	 * 
	 * @param type
	 *            the type.
	 * @param flag
	 *            a flag of the platform's call, not used by this stand-in.
	 * @return the implementation.
	 * @throws IllegalStateException
	 *             when no implementation is named or it can't be made.
	 */
	public static Object getImplementation(Class<?> type, boolean flag)
	{
		return getImplementation(type);
	}
}
