/*
 * Configuration table whose getters accept dotted paths with optional [n] indexes, such as
 * "user.phones[1]", and walk nested tables and Vectors through lookupPath. The put methods store
 * only at the top level and reject keys that contain dots. The typed getters return the caller's
 * default when a path is missing, resolves to an empty string or resolves to a nested table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConfigTable extends Hashtable
{
	public final String getString(String key, String def)
	{
		Object value = getValue(key);
		if (value == null || value instanceof Hashtable)
		{
			return def;
		}
		return String.valueOf(value);
	}

	public final int getInt(String key, int def)
	{
		Object value = getValue(key);
		int result = def;
		if (value != null && !(value instanceof Hashtable))
		{
			try
			{
				result = Integer.parseInt(String.valueOf(value));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return result;
	}

	public final void putInt(String key, int value)
	{
		putValue(key, String.valueOf(value));
	}

	public final boolean getBoolean(String key, boolean def)
	{
		Object value = getValue(key);
		boolean result = def;
		if (value != null && !(value instanceof Hashtable))
		{
			// Only the exact text "true" gives true, so "TRUE", "yes" or "1" all read as false
			// once a value is present.
			result = String.valueOf(value).equals("true");
		}
		return result;
	}

	public final void putList(String key, Vector value)
	{
		putValue(key, value);
	}

	public final Vector getList(String key)
	{
		Object value = getValue(key);

		if (value instanceof Vector)
		{
			value = (Vector) value;
		}
		else if (value instanceof Hashtable)
		{
			// A table standing in for a list is read through its "item" entry, and anything other
			// than a Vector there becomes null.
			value = ((Hashtable) value).get("item");

			if (!(value instanceof Vector))
			{
				value = null;
			}
		}
		else
		{
			value = null;
		}

		return (Vector) value;
	}

	public final void putTable(String key, Hashtable value)
	{
		putValue(key, value);
	}

	public final Hashtable getTable(String key)
	{
		// Plain get is used here, so a dotted or indexed key is not resolved as a path.
		Object value = get(key);

		if (value == null || !(value instanceof Hashtable))
		{
			value = null;
		}

		return (Hashtable) value;
	}

	private void putValue(String key, Object value)
	{
		if (key == null || key.indexOf(".") != -1)
		{
			throw new IllegalArgumentException("The key cannot be null or contain dots.");
		}
		put(key, value);
	}

	private Object getValue(String key)
	{
		if (key != null)
		{
			Object value = lookupPath(key, this);
			return value;
		}
		return null;
	}

	private Object lookupPath(String expression, Hashtable map)
	{
		int expressionTerminatingDotIndex = expression.indexOf(".");
		// Only the first segment is resolved per call. For "user.phones[1]" the key is "user"; if
		// that value is a table, the call recurses with "phones[1]", which reads index 1 and then
		// the key "phones".
		String key = expression.substring(0, expressionTerminatingDotIndex != -1 ? expressionTerminatingDotIndex : expression.length());

		int index = 0;
		int arrayIndexIndex = key.indexOf("[");
		if (arrayIndexIndex != -1)
		{
			index = Integer.parseInt(key.substring(arrayIndexIndex + 1, key.indexOf("]")));
			key = key.substring(0, arrayIndexIndex);
		}

		Object value = map.get(key);

		// Empty strings are treated as absent, so getters return their defaults for them.
		if (value instanceof String && "".equals(value))
		{
			value = null;
		}
		else
		{
			if (value instanceof Vector)
			{
				Vector vector = (Vector) value;

				// An index past the end, or no index at all, returns the whole Vector rather than
				// null.
				if (arrayIndexIndex != -1 && index < vector.size())
				{
					value = vector.elementAt(index);
				}
				else
				{
					value = vector;
				}
			}
			else if (index > 0)
			{
				value = null;
			}

			// Only tables are descended into, so any path left after a scalar or a Vector is
			// ignored and that value is returned.
			if (value instanceof Hashtable)
			{
				int nextDotIndex = expression.indexOf(".");
				if (nextDotIndex != -1)
				{
					value = lookupPath(expression.substring(nextDotIndex + 1), (Hashtable) value);
				}
			}
		}

		return value;
	}
}
