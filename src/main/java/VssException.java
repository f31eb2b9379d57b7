/**
 * Base of a checked exception family in which each concrete class reports a numeric code through
 * number() and keeps the strings it was built from, readable through parameters(), beside the
 * formatted message. Two abstract branches split the kinds: Domain for problems with a caller's
 * arguments or call sequence, and Range for failures that can also carry a chained exception.
 * Numbered subclasses override number() with one of the static E codes while reusing the parent's
 * message, so callers can catch by kind and still tell the specific case apart. Classic wraps any
 * of them in an unchecked exception.
 */
public abstract class VssException extends Exception
{
    /**
     * Specific low codes for numbered subclasses: E_001 is -1, while E001 and E002 are 1 and 2,
     * below the 10 to 20 block of per-kind numbers.
     */
    static public int E_001 = -1;
    static public int E001  =     1;
    static public int E002  =     2;
    
    public boolean isESS()
    {
    	// Returns false only for numbers strictly between 2 and 102: Broke (11) gives false, while
    	// UnsupportedValue002 (2), Broke102 (102), Broke107 (107) and Broke_001 (-1) all give
    	// true.
    	if ( number() > E002 && (E102 > number()) )
    	    return false;
    	else
    	    return true;
    }


    /**
     * Per-kind codes returned by the unnumbered classes, such as Broke (11) and UnsupportedValue
     * (19); Classic's 99 is the code of the unchecked wrapper.
     */
    static public int AuthorizationNum     = 10;
    static public int BrokeNum             = 11;
    static public int DomainNum            = 12;
    static public int InferredStateNum     = 13;
    static public int InvalidValueNum      = 14;
    static public int MismatchedStateNum   = 15;
    static public int MissingParameterNum  = 16;
    static public int NullElementNum       = 17;
    static public int RangeNum             = 18;
    static public int UnsupportedValueNum  = 19;
    static public int PartialSkipNum       = 20;
    static public int Classic              = 99;

    /**
     * Codes for the numbered subclasses, listed out of numeric order; 200 is shared by
     * MissingParameter200 and InvalidValue200, so number() alone does not tell those two apart.
     */
    static public int E102                 = 102;
    static public int E106                 = 106;
    static public int E107                 = 107;
    static public int E109                 = 109;
    static public int E200                 = 200;
    static public int E201                 = 201;
    static public int E202                 = 202;
    static public int E211      	       = 211;
    static public int E212                 = 212;
    static public int E213                 = 213;
    static public int E204                 = 204;
    static public int E205                 = 205;
    static public int E203                 = 203;
    static public int E209                 = 209;
    static public int E401                 = 401;
    static public int E502                 = 502;
    static public int E503                 = 503;
    static public int E602                 = 602;
    static public int E603                 = 603;
    static public int E700                 = 700;
    static public int E703                 = 703;

    /**
     * Holds the params array as passed in; parameters() returns this same reference.
     */
    String _p[] = null;
    
    /**
     * The message goes to Exception, and params is kept separately so callers can read the raw
     * values without parsing the text.
     */
    public VssException( String[] params, final String message)
    {
        super (message);
        _p = params;
    }
    
    /**
     * Each concrete subclass returns its code; numbered subclasses override their parent's version
     * to give a more specific one.
     */
    abstract public int number();

    public String[] parameters()
    {
        return _p;
    }
    /**
     * Wraps a VssException in an unchecked exception so it can pass through code that declares no
     * checked exceptions; the number is always 99, and the message and cause are the wrapped one's.
     */
    static public class Classic extends RuntimeException
    {
        private VssException _e;
     
        public Classic( final VssException e)
        {
            super( e.getMessage(), e);
            _e = e;
        }

        /**
         * Not an override, since Classic extends RuntimeException; the wrapped exception's own
         * code is reachable through getCause().
         */
        public int number()
        {
            return VssException.Classic;
        }
    }
    
    /**
     * For example, new Authorization("write") gives the message "Not authorized to write" and
     * parameters {"write"}.
     */
    static public class Authorization extends Range
    {
    
        public Authorization( String resource)
        {
            super( new String[]{resource}
                  ,"Not authorized to " + resource);
        }
    
        public int number()
        {
            return AuthorizationNum;
        }
    }
    
    static public class Broke extends Range
    {
        /**
         * Three-part form: the code is appended to the message and kept as the third parameter.
         */
        public Broke( String component, String function, String code)
        {
            super( new String[]{component, function, code}
                  ,"External compoment " + component 
                      + " failure for function " + function
                      + " code " + code);
        }

        /**
         * Two-part form stores "(null)" as the third parameter, so parameters() still has three
         * entries, but leaves the code out of the message.
         */
        public Broke( String component, String function)
        {
            super( new String[]{component, function, "(null)"}
                  ,"External compoment " + component 
                      + " failure for function " + function);
        }
        
        /**
         * Records e as the Range chain (not as the Throwable cause) and returns this, so it can be
         * used inline in a throw statement.
         */
        public Broke chain( Exception e)
        {
            rangeChain( e);
            return this;
        }
        
        public int number()
        {
            return BrokeNum;
        }
    }
    
    static public class Chained extends Exception
    {
    	private Exception _e;
    	
    	public Chained( String message, Exception e)
    	{
    		super( message);
    		_e = e;
    	}
    	
        /**
         * Appends the wrapped exception's message after " while ", so "copy failed" and "timeout"
         * give "copy failed while timeout"; a null wrapped message prints "(null)", and a null own
         * message makes the whole result null.
         */
        public String getMessage()
        {
        	return super.getMessage() == null ? null : 
        		super.getMessage() + " while "
        				+ (_e.getMessage() == null ? "(null)" : _e.getMessage());
        }
    }
        
    /**
     * Abstract parent of the argument and call-sequence errors; it adds nothing beyond grouping,
     * so a single catch can handle them together.
     */
    static public abstract class Domain extends VssException
    {
        public Domain( String[] params, String message)
        {
            super( params, message);
        }
    }
    
    static public class InferredState extends Domain
    {
    
        String _p[] = null;
        
        public InferredState( String param)
        {
            super( new String[]{param}
                  ,"Incorrect call sequence inferred by uninitialized "
                      + "or invalid object member " + param);
        }
    
        public int number()
        {
            return InferredStateNum;
        }
    }

    
    static public class MismatchedState extends Range
    {
        public MismatchedState( String resource1, String resource2)
        {
            // For example, resources "A" and "B" give "The states of A and B are not compatible".
            super( new String[]{resource1, resource2}
                  ,"The states of " + resource1
                  + " and " + resource2 
                  + " are not compatible");
        }
    
        public int number()
        {
            return MismatchedStateNum;
        }
    }
    
    static public class MissingParameter extends Domain
    {
        public MissingParameter( String param)
        {
            super( new String[]{param}
            	  ,"Parameter " + param + " is missing (null)");
        }
    
        public int number()
        {
            return MissingParameterNum;
        }
    }
    
    
    static public class NullElement extends Domain
    {
        /**
         * The index is stored as its decimal text, so index 3 becomes "3" in parameters().
         */
        public NullElement( String paramName, int elementIndex)
        {
            super( new String[]{paramName, "" + elementIndex}
                  ,"Parameter " + paramName
                  + " has unsupported null element"
                  + " at index " + elementIndex);
        }
    
        public int number()
        {
            return NullElementNum;
        }
    }
    
    static public class PartialSkip extends Range
    {
        String _p[] = null;

        /**
         * Counts are stored as text; component "C", function "F", undone 2 and total 5 give
         * "Compoment C partial completion of function F: 2 of 5 items skipped".
         */
        public PartialSkip( String component, String function, int undone, int total)
        {
            super( new String[]{component, function, "" + undone, "" + total}
                  ,"Compoment " + component 
                       + " partial completion of function " + function 
                       + ": " + undone
                       + " of " + total + " items skipped");
        }
        
        public int number()
        {
            return PartialSkipNum;
        }
    }

    /**
     * Abstract parent of the failure kinds that can hold one chained exception, set through
     * rangeChain and read back through chain(); both methods are package-private.
     */
    static public abstract class Range extends VssException
    {
        /**
         * Null until rangeChain is called; a later call replaces the earlier exception.
         */
        Exception _chain = null;
    
        public Range( String[] params, final String message)
        {
            super( params, message);
        }
    
        void rangeChain( Exception e)
        {
            _chain = e;
        }
    
        Exception chain()
        {
            return _chain;
        }
    }
    
    /**
     * Same message form as UnsupportedValue, but under Domain, so a catch of Domain sees it and a
     * catch of Range does not.
     */
    static public class InvalidValue extends Domain
    {
        public InvalidValue( String paramName, String paramValue)
        {
            super( new String[]{paramName, paramValue}
                  ,"Parameter " + paramName
                  + " has unsupported value " + paramValue);
        }
    
        public int number()
        {
            return InvalidValueNum;
        }
    }
    
    static public class UnsupportedValue extends Range
    {
        public UnsupportedValue( String paramName, String paramValue)
        {
            super( new String[]{paramName, paramValue}
                  ,"Parameter " + paramName
                  + " has unsupported value " + paramValue);
        }
    
        public int number()
        {
            return UnsupportedValueNum;
        }
    }

    /**
     * Package-private constructor, so only code in the same package can raise code 1.
     */
    static public class MissingParameter001 extends MissingParameter // 1
    {
        MissingParameter001( String param)
        {
            super( param);
        }
    
        public int number()
        {
            return E001;
        }
    }
    /**
     * Package-private constructor; StorageServiceFactory raises it with code 2 when no descriptor
     * matches.
     */
    static public class UnsupportedValue002 extends UnsupportedValue // 2
    {
        UnsupportedValue002( String paramName, String paramValue)
        {
            super( paramName, paramValue);
        }
    
        public int number()
        {
            return E002;
        }
    }

    /**
     * Numbered Broke variants keep the two- or three-part message and parameters of Broke and
     * change only number().
     */
    static public class Broke107 extends Broke // 107
    {
        public Broke107( String component, String function)
        {
            super( component, function);
        }
    
        public int number()
        {
            return E107;
        }
    }


    static public class Broke102 extends Broke // 102
    {
        public Broke102( String component, String function)
        {
            super( component, function);
        }
    
        public int number()
        {
            return E102;
        }
    }
    static public class Broke109 extends Broke // 109
    {
        public Broke109( String component, String function)
        {
            super( component, function);
        }
    
        public int number()
        {
            return E109;
        }
    }

    static public class UnsupportedValue106 extends UnsupportedValue // 106
    {
        public UnsupportedValue106( String paramName, String paramValue)
        {
            super( paramName, paramValue);
        }
    
        public int number()
        {
            return E106;
        }
    }

    static public class MissingParameter200 extends MissingParameter // 200
    {
        public MissingParameter200( String param)
        {
            super( param);
        }
    
        public int number()
        {
            return E200;
        }
    }
    
    static public class InvalidValue200 extends InvalidValue // 200
    {
        public InvalidValue200( String paramName, String paramValue)
        {
            super( paramName, paramValue);
        }
    
        public int number()
        {
            return E200;
        }
    }

    static public class UnsupportedValue201 extends UnsupportedValue // 201
    {
        public UnsupportedValue201( String paramName, String paramValue)
        {
            super( paramName, paramValue);
        }
    
        public int number()
        {
            return E201;
        }
    }

    static public class Authorization211 extends Authorization // 211
    {
        public Authorization211( String resource)
        {
            super( resource);
        }
    
        public int number()
        {
            return E211;
        }
    }

    static public class Broke212 extends Broke // 212
    {
        public Broke212( String component, String function)
        {
            super( component, function);
        }
    
        public int number()
        {
            return E212;
        }
    }

    static public class UnsupportedValue213 extends UnsupportedValue // 213
    {
        public UnsupportedValue213( String paramName, String paramValue)
        {
            super( paramName, paramValue);
        }
    
        public int number()
        {
            return E213;
        }
    }

    static public class Broke204 extends Broke // 204
    {
        public Broke204( String component, String function, String code)
        {
            super( component, function, code);
        }
    
        public int number()
        {
            return E204;
        }
    }

    static public class Broke205 extends Broke // 205
    {
        /**
         * Variants that take an Exception chain it right after construction through Broke.chain,
         * so chain() returns it; the message does not mention it.
         */
        public Broke205( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E205;
        }
    }

    static public class Broke203 extends Broke // 203
    {
        public Broke203( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E203;
        }
    }

    static public class BrokeAny extends Broke // number is the given return code
    {
        private int _rc;
        
        /**
         * The rc appears both as the third parameter and in the message, so rc 5 gives "... code
         * 5", and number() returns 5; isESS then depends on where rc falls relative to 2 and 102.
         */
        public BrokeAny( String component, String function, int rc)
        {
            super( component, function, "" + rc);
            _rc = rc;
        }
    
        public int number()
        {
            return _rc;
        }
    }

    static public class Broke401 extends Broke // 401
    {
        public Broke401( String component, String function, String code)
        {
            super( component, function, code);
        }
    
        public int number()
        {
            return E401;
        }
    }

    static public class Broke502 extends Broke // 502
    {
        public Broke502( String component, String function, String code)
        {
            super( component, function, code);
        }
    
        public int number()
        {
            return E502;
        }
    }

    static public class Broke503 extends Broke // 503
    {
        public Broke503( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E503;
        }
    }

    
    static public class Broke602 extends Broke // 602
    {
        public Broke602( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E602;
        }
    }

    static public class Broke603 extends Broke // 603
    {
        public Broke603( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E603;
        }
    }

    /**
     * Code 700; because MissingParameter is a Domain, this is caught together with the other
     * argument errors.
     */
    static public class MissingParameter700 extends MissingParameter // 700
    {
        public MissingParameter700( String param)
        {
            super( param);
        }
    
        public int number()
        {
            return E700;
        }
    }

    static public class Broke703 extends Broke	// 703
    {
        public Broke703( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E703;
        }
    }

    /**
     * Code -1 lies below 2, so isESS returns true for this class.
     */
    static public class Broke_001 extends Broke // -1
    {
        public Broke_001( String component, String function, Exception e)
        {
            super( component, function);
            chain (e);
        }
    
        public int number()
        {
            return E_001;
        }
    }
}
