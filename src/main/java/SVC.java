/**
 * Collects the constants used for CIM calls to a SAN Volume Controller: property and parameter
 * names, class names, method names, enumerated values written as strings, and integer codes. It
 * extends CIM, so any name declared here hides a same-named field inherited from CIM. The nested
 * Provider interface holds the key values of the provider instance itself.
 */
public interface SVC
   extends CIM
{
  /**
   * Provider.CREATION_CLASS_NAME and Provider.NAME are values, unlike the outer
   * CREATION_CLASS_NAME and NAME, which are property names. Unqualified names in SVC resolve to
   * the outer ones, so the nested values need the Provider prefix.
   */
  public interface Provider
  {
    String CREATION_CLASS_NAME = "IBMTSSVC_Provider";
    String NAME = "IBM TotalStorage SAN Volume Controller Provider";
    String SYSTEM_CREATION_CLASS_NAME = "IBMTSSVC_Provider";
    String SYSTEM_NAME = "IBM SSG CIMOM";
  }

  /**
   * These are names of CIM properties and method parameters; ESSPoolManager reads Antecedent,
   * Dependent and DeviceID under the same spellings.
   */
  String ANTECEDENT = "Antecedent";
  String BACKGROUND_COPY_RATE = "BackgroundCopyRate";
  String BLOCK_SIZE = "BlockSize";
  String COLLECTION = "Collection";
  String COPY_RATE = "CopyRate";
  String COPY_TYPE = "CopyType";
  /**
   * Enumerated values are kept as strings, so they compare with other strings, not with int codes.
   */
  String COPY_TYPE_FLASH_COPY = "4";
  String CREATION_CLASS_NAME = "CreationClassName";
  String DATA_ORGANIZATION = "DataOrganization";
  String DATA_ORGANIZATION_FIXED_BLOCK = "2";
  String DEPENDENT = "Dependent";
  String DEVICE = "Device";
  String DEVICE_ID = "DeviceID";
  String FORCE = "force";
  String GROUP_NAME = "GroupName";
  String IDENTITY = "Identity";
  String INSTANCE_ID = "InstanceID";
  String MEMBER = "Member";
  String NAME = "Name";
  String NUMBER_OF_BLOCKS = "NumberOfBlocks";
  String OPERATION = "Operation";
  /**
   * The four Operation values are not consecutive: 1, 2, 4 and 6.
   */
  String OPERATION_REMOVE = "1";
  String OPERATION_DETACH = "2";
  String OPERATION_RESYNCH = "4";
  String OPERATION_PREPARE = "6";
  String PORTS = "Ports";
  String PORT_WWN = "PortWWN";
  String PRIVILEGE = "Privilege";
  String PRIVILEGED_ELEMENT = "PrivilegedElement";
  String PROGRESS = "Progress";
  String PROTOCOL = "Protocol";
  String PROTOCOL_2 = "2";
  String PROTOCOL_CONTROLLER = "ProtocolController";
  String SAME_ELEMENT = "SameElement";
  String SET = "Set";
  String SOURCE_ELEMENT = "SourceElement";
  String STATUS = "Status";
  String STORAGE_ID = "StorageID";
  String SYSTEM_ELEMENT = "SystemElement";
  String SYNC_STATE = "SyncState";
  String SYNCED_ELEMENT = "SyncedElement";
  String SYNCHRONIZATION = "Synchronization";
  String SYNCHRONIZATIONS = "Synchronizations";
  String SYNCHRONIZED_SET = "SynchronizedSet";
  String SYSTEM_CREATION_CLASS_NAME = "SystemCreationClassName";
  String SYSTEM_NAME = "SystemName";
  String TARGET_ELEMENT = "TargetElement";
  String UNIQUE_ID = "UniqueID";
  String GROUP_ID = "GroupID";

  /**
   * DEVSTR is ten characters long, the same span ESSPoolManager skips after finding DeviceID in a
   * reference string.
   */
  String DEVSTR = "DeviceID=\"";

  /**
   * Every class name below carries the prefix held in IBMTSSVC.
   */
  String IBMTSSVC = "IBMTSSVC";
  String CONTROLLER = "IBMTSSVC_Controller";
  String FLASH_COPY_SYNCHRONIZED_SET = "IBMTSSVC_FlashCopySynchronizedSet";
  String HARDWARE_ID_COLLECTION = "IBMTSSVC_HardwareIdCollection";
  String IO_GROUP = "IBMTSSVC_IOGroup";
  String IO_GROUP_SET = "IBMTSSVC_IOGroupSet";
  String PROVIDER = "IBMTSSVC_Provider";
  String STORAGE_HARDWARE_ID = "IBMTSSVC_StorageHardwareID";
  String STORAGE_VOLUME = "IBMTSSVC_StorageVolume";

  /**
   * Each service class name is followed by the method names listed under it.
   */
  String CONTROLLER_CONFIGURATION_SERVICE =
    "IBMTSSVC_ControllerConfigurationService";
  String CREATE_HARDWARE_ID_COLLECTION = "CreateHardwareIDCollection";
  String CREATE_PROTOCOL_CONTROLLER_WITH_PORTS =
    "CreateProtocolControllerWithPorts";

  String ATTACH_DEVICE = "AttachDevice";
  String DETACH_DEVICE = "DetachDevice";
  String STORAGE_CONFIGURATION_SERVICE = "IBMTSSVC_StorageConfigurationService";
  String ATTACH_REPLICA = "AttachReplica";
  String CREATE_SYNCHRONIZED_SET = "CreateSynchronizedSet";
  String DELETE_SYNCHRONIZED_SET = "DeleteSynchronizedSet";
  String MODIFY_SYNCHRONIZATION = "ModifySynchronization";
  String MODIFY_SYNCHRONIZED_SET = "ModifySynchronizedSet";

  String STORAGE_HARDWARE_ID_MANAGEMENT_SERVICE =
    "IBMTSSVC_StorageHardwareIDManagementService";
  String AUTHORIZED_COLLECTION = "IBMTSSVC_AuthorizedCollection";
  String AUTHORIZED_TARGET = "IBMTSSVC_AuthorizedTarget";
  String FLASH_COPY_STORAGE_SYNCHRONIZED =
    "IBMTSSVC_FlashCopyStorageSynchronized";
  String MEMBER_OF_COLLECTION = "IBMTSSVC_MemberOfCollection";
  String PROTOCOL_CONTROLLER_FOR_UNIT =
    "IBMTSSVC_ProtocolControllerForUnit";
  String CLUSTER_PORT = "IBMTSSVC_ClusterPort";

  /**
   * In hex, INAPPLICABLE, NOT_IN_GROUP and OUT_OF_SCOPE are 0x8000, 0x8040 and 0x8100.
   */
  int BAD_PARAMETER_TYPE = 5;
  int INAPPLICABLE = 32768;
  int NOT_IN_GROUP = 32832;
  int OUT_OF_SCOPE = 33024;
  /**
   * 37137 is 0x9111, the number in its name.
   */
  int UNDOCUMENTED_9111 = 37137;

  /**
   * These two are written in hex and are the adjacent values 4096 and 4097.
   */
  int NOT_ASSIGNED_TO_CONTROLLER = 0x1000;
  int ALREADY_ASSIGNED_TO_CONTROLLER = 0x1001;

  int SERIAL = 32;
  int VDISKNAME = 15;



  //*************************************************************************
  // Reference VSS interface definition for execution errors.
  //*************************************************************************
  int BadParameterType = BAD_PARAMETER_TYPE;
  /**
   * The CamelCase aliases hold the same values as the upper-case constants, so either spelling
   * compares equal; like all interface fields, they are implicitly public, static and final.
   */
  int Inapplicable = INAPPLICABLE;
  int NotInGroup = NOT_IN_GROUP;
  int OutOfScope = OUT_OF_SCOPE;
  int Undocumented9111 = UNDOCUMENTED_9111;
} // end SVC interface
