/* Stand-in for the adapter driver's RP1210 header: the standard RP1210 calls and error codes
 * that native-lib uses, and the driver's own product id, firmware status and firmware update
 * calls. */
#ifndef RP1210_H
#define RP1210_H

#ifdef __cplusplus
extern "C" {
#endif

typedef void *HWND;

/* RP1210_SendCommand command numbers and their arguments */
#define RP1210_Echo_Transmitted_Messages 16
#define ECHO_OFF 0
#define ECHO_ON 1

/* Error codes */
#define ERR_INVALID_CLIENT_ID 129
#define ERR_CLIENT_AREA_FULL 131
#define ERR_INVALID_PROTOCOL 136
#define ERR_RX_QUEUE_FULL 139
#define ERR_MESSAGE_TOO_LONG 141
#define ERR_HARDWARE_NOT_RESPONDING 142
#define ERR_COMMAND_NOT_SUPPORTED 143
/* The driver's own: no firmware image of the adapter's product in the folder given */
#define ERR_FW_IMAGE_NOT_FOUND 300

/* Firmware status codes, as com.prilario.rp1210ble.FW_STATUS numbers them */
enum FW_STATUS {
    FW_STATUS_QUERY = 0,
    FW_STATUS_UPGRADE_IN_PROGRESS = 1,
    FW_STATUS_UPGRADE_FINISHED = 2,
    FW_STATUS_DEVICE_IN_SYNC = 3,
    FW_STATUS_DEVICE_NEWER = 4,
    FW_STATUS_DEVICE_OLDER = 5,
    FW_STATUS_UPDATE_NOT_SUPPORTED = 6,
    FW_STATUS_UPGRADE_FAILED = 7
};

typedef struct {
    int status;         /* enum FW_STATUS */
    int file_size;      /* bytes of the image being applied */
    int file_completed; /* bytes of it applied so far */
} RP1210_FW_STATUS;

short RP1210_ClientConnect(HWND hwndClient, short nDeviceID, const char *fpchProtocol,
                           long lTxBufferSize, long lRcvBufferSize, short nIsAppPacketizingIncomingMsgs);
short RP1210_ClientDisconnect(short nClientID);
short RP1210_SendMessage(short nClientID, char *fpchClientMessage, short nMessageSize,
                         short nNotifyStatusOnTx, short nBlockOnSend);
short RP1210_ReadMessage(short nClientID, char *fpchAPIMessage, short nBufferSize, short nBlockOnRead);
short RP1210_SendCommand(short nCommandNumber, short nClientID, char *fpchClientCommand, short nMessageSize);
short RP1210_ReadDetailedVersion(short nClientID, char *fpchAPIVersionInfo, char *fpchDLLVersionInfo,
                                 char *fpchFWVersionInfo);

short RP1210_GetProductId(short nClientID, int *pnProductId);
short RP1210_GetFirmwareStatus(short nClientID, RP1210_FW_STATUS *pStatus);
/* Applies the newest <productId>-<version>.bin of the adapter's product in fpchFolder; blocks
 * until that ends. */
short RP1210_UpdateFirmware(short nClientID, const char *fpchFolder);

#ifdef __cplusplus
}
#endif

#endif
