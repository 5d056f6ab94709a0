package com.prilario.rp1210ble;

import java.util.UUID;

//RP1210-BLE Profile Interface

//This class holds the UUIDs of the services, characteristics and descriptors
final class IoTServices {
    //Service Interface
    public static class Service {
        /**
         * These UUIDs must match what the adapter exposes exactly, or the service and
         * characteristics are not found.
         */
        public static final UUID UUID_VCI_SERVICE = UUID.fromString("44dc07fe-eab7-4ac7-b27e-a1f5ae1e2063");
    }

    //Characteristic interface
    public static class Characteristic {
        /**
         * Data and command traffic each use a separate read and write characteristic.
         */
        public static final UUID UUID_DATA_READ = UUID.fromString("c39392d9-e281-42f1-9d35-7ad27b1f67ea");
        public static final UUID UUID_DATA_WRITE = UUID.fromString("2bf0edc6-edf9-4d98-8e47-32d993fe96f1");
        public static final UUID UUID_CMD_READ = UUID.fromString("51d7186e-a40f-4284-921b-feb2d4418de6");
        public static final UUID UUID_CMD_WRITE = UUID.fromString("e889123b-29cc-4ff9-b800-3b1a08bccc7b");
    }

    //Descriptor Interface
    public static class Descriptor {
        //Client Characteristic Configuration descriptor (0x2902)
        public static final UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
