/*
 * Shared CIM constants: predefined data types, property names, error-code strings and boolean
 * literals, plus the nested value helper that builds quoted key=value text and turns property
 * arrays into Vectors. ESS extends this interface, so it inherits these constants.
 */
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMProperty;

import java.text.StringCharacterIterator;
import java.util.Vector;

public interface CIM
{
	static final CIMDataType BOOLEAN = CIMDataType.getPredefinedType
																(10);
	static final CIMDataType STRING = CIMDataType.getPredefinedType(9);
	static final CIMDataType STRING_ARRAY = CIMDataType.getPredefinedType
																(29);
	static final CIMDataType REFERENCE = CIMDataType.getPredefinedType
																(41);
	static final CIMDataType UINT16 = CIMDataType.getPredefinedType
																(3);
	static final CIMDataType UINT16_ARRAY = CIMDataType.getPredefinedType
																(23);
	static final String CREATION_CLASS_NAME = "CreationClassName";
	static final String ELEMENT_NAME = "ElementName";
	static final String VERSION = "version";

	static final String CIM_ERR_ACCESS_DENIED = "CIM_ERR_ACCESS_DENIED";
	static final String CIM_ERR_FAILED = "CIM_ERR_FAILED";
	static final String CIM_ERR_NOT_FOUND = "CIM_ERR_NOT_FOUND";

	static final String CIM_VALUE_TRUE = "true";
	static final String CIM_VALUE_FALSE = "false";


	/**
	 * Static helpers only; quote is private, so callers reach it through keyValuePair.
	 */
	static class value
		{
		// wraps the phrase in double quotes, escaping quotes and backslashes
		private static String quote(String phrase)	
			{
			StringBuffer b = new StringBuffer();
			{
			b.append('"');
			// XXX replace with simple for loop
			StringCharacterIterator it = new StringCharacterIterator(phrase);
			// Walks each char until the iterator index reaches the end index; an empty phrase
			// skips the loop and yields just the two quote marks.
			while (it.getIndex() != it.getEndIndex())
				{
				char c = it.current();
				switch (c) 
						{
						case '"' :
						case '\\' :
							// The backslash goes in before the char itself, so the text a"b comes
							// out as "a\"b" once wrapped.
							b.append("\\");
							break;
						default:
							break;
						}
				b.append(c);
				it.next();
				}
			b.append('"');
			};
			return b.toString();
			}
		public static String keyValuePair(String key, String value)	
			{
			// String.valueOf turns a null key into the text null; for key size and value 5 the
			// result is size="5".
			return new StringBuffer(String.valueOf(key)).append("=").append(quote(value)).toString();
			}
			public static Vector propVector(CIMProperty[] pr) throws VssException.MissingParameter {
				Vector v = new Vector();
				// Null is rejected before the loop; an empty array gives an empty Vector,
				// otherwise elements keep their order.
				if (pr == null) throw new VssException.MissingParameter("pr");
				for (int i = 0; i != pr.length; i++)
					v.add(pr[i]);
				return v;
			}
		}
	}
