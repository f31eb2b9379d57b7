/**
 * Names used when talking to an ESS provider: property names, the key values of the provider
 * instance, CIM class names, invokable method names with their parameter names and values, and
 * numeric return codes. It extends CIM, so the shared constants can be reached through it too.
 */
public interface ESS extends CIM
	{

	// properties
	static final String ANTECEDENT = "Antecedent";
	static final String CAP = "cap";

	static final String DEPENDENT = "Dependent";
	static final String DEVICE_ID = "DeviceID";
	static final String DEVICE_NUMBER = "DeviceNumber";
	static final String FORMAT = "FORMAT";
	static final String FB = "FB";

	static final String LSS = "lss";
	static final String NAME = "Name";

	static final String CONTROLLER_CONFIGURATION_SERVICE_NAME = "Controller Configuration Service";
	static final String OTHER_IDENTIFYING_INFO = "OtherIdentifyingInfo";

	static final String PROTOCOL_CONTROLLER = "ProtocolController";
	static final String SYNCED_ELEMENT = "SyncedElement";
	static final String SYSTEM_CREATION_CLASS_NAME = "SystemCreationClassName";
	static final String SYSTEM_NAME = "SystemName";
	static final String UNIT = "unit";
	static final String GB = "GB";
	static final String VS = "vs";

	interface Provider
		{
		/**
		 * Inside Provider these names hide the ESS ones of the same name and hold values rather
		 * than property names: NAME here is the provider's name, while ESS.NAME is the property
		 * called Name.
		 */
		static final String CREATION_CLASS_NAME = "IBMTSESS_Provider";
		static final String NAME = "IBM ESS Provider";
		static final String SYSTEM_CREATION_CLASS_NAME = "IBMTS";
		static final String SYSTEM_NAME = "IBM Provider";
		}

	// class names
	static final String PROVIDER = "IBMTSESS_Provider";
	static final String PROTOCOL_CONTROLLER_FOR_UNIT = "IBMTSESS_ProtocolControllerForUnit";
	static final String SCSI_PROTOCOL_CONTROLLER = "IBMTSESS_SCSIProtocolController";
	static final String STORAGE_SYNCHRONIZED = "IBMTSESS_StorageSynchronized";
	static final String STORAGE_SYSTEM = "IBMTSESS_StorageSystem";
	static final String VOLUME = "IBMTSESS_Volume";

	static final String CONTROLLER_CONFIGURATION_SERVICE = "IBMTSESS_ControllerConfigurationService";
	static final String STORAGE_CONFIGURATION_SERVICE = "IBMTSESS_StorageConfigurationService";

	// verbs
	static final String ATTACH_DEVICE_S = "AttachDeviceS";
		/**
		 * Indentation nests each parameter name and fixed value under the method name above it, so
		 * Devices goes with AttachDeviceS, and Operation and Synchronizations go with
		 * ModifySynchronizations.
		 */
		static final String DEVICES = "Devices";
	static final String DETACH_DEVICE_S = "DetachDeviceS";
	static final String MODIFY_SYNCHRONIZATIONS = "ModifySynchronizations";
		static final String OPERATION = "Operation";
			/**
			 * Values are kept as strings, such as "2" rather than the int 2.
			 */
			static final String DETACH_2 = "2";
		static final String SYNCHRONIZATIONS = "Synchronizations";
	static final String ATTACH_REPLICAS = "AttachReplicas";
		static final String SOURCE_ELEMENT = "SourceElement";
		static final String TARGET_ELEMENT = "TargetElement";
		static final String COPY_TYPE = "CopyType";
			static final String COPY_TYPE_5 = "5";

	// return codes
	// XXX Note that service methods are returning RC's so 
	// use ESS constants instead of the following for now
	static final int BASE = 32768;
			/**
			 * BASE is 32768, the same as ESSCIMCode.Base, so INVALID_SUBJECT is 32769 in both
			 * places.
			 */
			static final int INVALID_SUBJECT = BASE + 1;
		static final int RETRIEVE_INTERNAL_SERVICE = BASE + 16;
		static final int MISSING_PREREQUISITE = BASE + 20;
	static final int UNSUPPORTED = BASE + 32;
		/**
		 * UNSUPPORTED and SOURCE_ALSO_TARGET are both 32800, so a returned code alone cannot tell
		 * them apart.
		 */
		static final int SOURCE_ALSO_TARGET = BASE + 32;
		static final int INVALID_OPTION = BASE + 36;
		static final int CONFLICTING_OPTIONS = BASE + 37;
		static final int CREATING_INDICATION_FAILURE = BASE + 48;

	}
