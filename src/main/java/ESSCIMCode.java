/**
 * Numeric return codes offset from 0x8000 (32768), with gaps between the groups.
 */
public interface ESSCIMCode
	{
	static final int Base = 0x8000;

	static final int AuthorizationFailure = Base + 0;
	static final int InvalidSubject = Base + 1;
	static final int InvalidGoals = Base + 2;
	static final int InvalidTarget = Base + 3;

	static final int AccessNotAssigned = Base + 4;
	/**
	 * Several pairs share a value, such as AccessNotAssigned and InvalidSize at 32772, so a code
	 * cannot be mapped back to one name, and a switch cannot list both as case labels.
	 */
	static final int InvalidSize = Base + 4;

	static final int InvalidInPools = Base + 5;
	static final int NoAssociation = Base + 5;

	static final int ConflictingParameters = Base + 7;
	static final int InvalidVolType = Base + 8;
	static final int InvalidLssNum = Base + 9;

	static final int RetrieveInternalService = Base + 16;
	/**
	 * The same holds here: both names are 32784, and the next pair is 32785.
	 */
	static final int SingleTargetOnly = Base + 16;

	static final int RetrieveVolumeIDs = Base + 17;
	static final int ShouldDetachFirst = Base + 17;

	static final int ConnectInternalService = Base + 18;
	static final int InvalidOperation = Base + 19;
	static final int MissingPrerequisite = Base + 20;
	static final int InvalidOptOperTypeCombo = Base + 21;
	static final int InvalidOptionForOperation = Base + 23;
	static final int ConflictingRequests = Base + 24;
	static final int Unsupported = Base + 32;
	/**
	 * Unsupported and SourceAlsoTarget are both 32800; CannotCreate and MissingObjects are both
	 * 32801.
	 */
	static final int SourceAlsoTarget = Base + 32;
	static final int CannotCreate = Base + 33;
	static final int MissingObjects = Base + 33;
	static final int AtLssLimit = Base + 34;
	static final int AtAddressLimit = Base + 35;
	static final int InvalidOption = Base + 36;
	static final int ConflictingOptions = Base + 37;
	static final int CreatingIndicationFailure = Base + 48;

	}
