/*
 * Plain mutable holder of three public ints with no behavior.
 */
package com.prilario.rp1210ble;

public class RP1210_FW_STATUS {
        public int status;
        public int file_size;
        public int file_completed;
}
