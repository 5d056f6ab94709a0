/* Stand-in for the vendor's RP1210 driver of USBL3 adapters, libnuln3r32.so: the RP1210 calls
 * that native-lib makes, over a simulated adapter. The adapter's product id and firmware version
 * come from RP1210_ADAPTER_PRODUCT_ID and RP1210_ADAPTER_FIRMWARE; while they are unset no
 * adapter is plugged in. Once a client turns echo on, each message it sends comes back from its
 * RP1210_ReadMessage as a J1939 read message. */
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <RP1210.h>

#define PRODUCT_ID_VARIABLE "RP1210_ADAPTER_PRODUCT_ID"
#define FIRMWARE_VARIABLE "RP1210_ADAPTER_FIRMWARE"
#define API_VERSION "3.0"
#define DLL_VERSION "1.0"
#define MAX_CLIENTS 16
#define RX_QUEUE_SIZE 32
#define MAX_MESSAGE 1024
#define J1939_READ_HEADER 5 /* 4-byte timestamp and the echo byte before the sent message */
#define UPDATE_STEPS 10
#define UPDATE_STEP_US 100000

struct client {
    int connected;
    int echo;
    int head, count; /* the queue of messages to read */
    short length[RX_QUEUE_SIZE];
    char message[RX_QUEUE_SIZE][MAX_MESSAGE];
};

static struct client clients[MAX_CLIENTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static RP1210_FW_STATUS fw_status; /* FW_STATUS_QUERY until an update */
static char fw_version[17];         /* the adapter's firmware, from the first connect on */

/* The connected client with that id, or NULL; called with the lock held */
static struct client *find_client(short id)
{
    return id >= 0 && id < MAX_CLIENTS && clients[id].connected ? &clients[id] : NULL;
}

static int is_client(short id)
{
    int found;

    pthread_mutex_lock(&lock);
    found = find_client(id) != NULL;
    pthread_mutex_unlock(&lock);
    return found;
}

static void set_fw_status(int status, int file_size, int file_completed)
{
    pthread_mutex_lock(&lock);
    fw_status.status = status;
    fw_status.file_size = file_size;
    fw_status.file_completed = file_completed;
    pthread_mutex_unlock(&lock);
}

short RP1210_ClientConnect(HWND hwndClient, short nDeviceID, const char *fpchProtocol,
                           long lTxBufferSize, long lRcvBufferSize, short nIsAppPacketizingIncomingMsgs)
{
    const char *firmware = getenv(FIRMWARE_VARIABLE);
    short id;

    if (!getenv(PRODUCT_ID_VARIABLE) || !firmware)
        return ERR_HARDWARE_NOT_RESPONDING;
    if (strncmp(fpchProtocol, "J1939", 5) != 0)
        return ERR_INVALID_PROTOCOL;
    pthread_mutex_lock(&lock);
    if (!fw_version[0])
        snprintf(fw_version, sizeof fw_version, "%s", firmware);
    for (id = 0; id < MAX_CLIENTS && clients[id].connected; id++)
        ;
    if (id < MAX_CLIENTS) {
        memset(&clients[id], 0, sizeof clients[id]);
        clients[id].connected = 1;
    }
    pthread_mutex_unlock(&lock);
    return id < MAX_CLIENTS ? id : ERR_CLIENT_AREA_FULL;
}

short RP1210_ClientDisconnect(short nClientID)
{
    struct client *c;

    pthread_mutex_lock(&lock);
    c = find_client(nClientID);
    if (c)
        c->connected = 0;
    pthread_mutex_unlock(&lock);
    return c ? 0 : ERR_INVALID_CLIENT_ID;
}

short RP1210_SendCommand(short nCommandNumber, short nClientID, char *fpchClientCommand, short nMessageSize)
{
    struct client *c;
    short ret = 0;

    pthread_mutex_lock(&lock);
    c = find_client(nClientID);
    if (!c)
        ret = ERR_INVALID_CLIENT_ID;
    else if (nCommandNumber != RP1210_Echo_Transmitted_Messages || nMessageSize < 1)
        ret = ERR_COMMAND_NOT_SUPPORTED;
    else
        c->echo = fpchClientCommand[0] == ECHO_ON;
    pthread_mutex_unlock(&lock);
    return ret;
}

/* A J1939 message as sent: PGN (3 bytes), how/priority, source, destination, data */
short RP1210_SendMessage(short nClientID, char *fpchClientMessage, short nMessageSize,
                         short nNotifyStatusOnTx, short nBlockOnSend)
{
    struct client *c;
    struct timespec now;
    unsigned int ms;
    char *echo;
    short ret = 0;

    pthread_mutex_lock(&lock);
    c = find_client(nClientID);
    if (!c)
        ret = ERR_INVALID_CLIENT_ID;
    else if (nMessageSize + J1939_READ_HEADER > MAX_MESSAGE)
        ret = ERR_MESSAGE_TOO_LONG;
    else if (c->echo && c->count == RX_QUEUE_SIZE)
        ret = ERR_RX_QUEUE_FULL;
    else if (c->echo) {
        int slot = (c->head + c->count++) % RX_QUEUE_SIZE;

        clock_gettime(CLOCK_MONOTONIC, &now);
        ms = now.tv_sec * 1000u + now.tv_nsec / 1000000;
        echo = c->message[slot];
        echo[0] = ms >> 24;
        echo[1] = ms >> 16;
        echo[2] = ms >> 8;
        echo[3] = ms;
        echo[4] = 1;
        memcpy(echo + J1939_READ_HEADER, fpchClientMessage, nMessageSize);
        c->length[slot] = nMessageSize + J1939_READ_HEADER;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Returns the length of the message read, 0 when there is none, or a negative error code */
short RP1210_ReadMessage(short nClientID, char *fpchAPIMessage, short nBufferSize, short nBlockOnRead)
{
    struct client *c;
    short ret = 0;

    pthread_mutex_lock(&lock);
    c = find_client(nClientID);
    if (!c)
        ret = -ERR_INVALID_CLIENT_ID;
    else if (c->count > 0 && c->length[c->head] > nBufferSize)
        ret = -ERR_MESSAGE_TOO_LONG;
    else if (c->count > 0) {
        ret = c->length[c->head];
        memcpy(fpchAPIMessage, c->message[c->head], ret);
        c->head = (c->head + 1) % RX_QUEUE_SIZE;
        c->count--;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

short RP1210_ReadDetailedVersion(short nClientID, char *fpchAPIVersionInfo, char *fpchDLLVersionInfo,
                                 char *fpchFWVersionInfo)
{
    short ret = 0;

    pthread_mutex_lock(&lock);
    if (!find_client(nClientID))
        ret = ERR_INVALID_CLIENT_ID;
    else {
        strcpy(fpchAPIVersionInfo, API_VERSION);
        strcpy(fpchDLLVersionInfo, DLL_VERSION);
        strcpy(fpchFWVersionInfo, fw_version);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

short RP1210_GetProductId(short nClientID, int *pnProductId)
{
    if (!is_client(nClientID))
        return ERR_INVALID_CLIENT_ID;
    *pnProductId = atoi(getenv(PRODUCT_ID_VARIABLE));
    return 0;
}

short RP1210_GetFirmwareStatus(short nClientID, RP1210_FW_STATUS *pStatus)
{
    short ret = 0;

    pthread_mutex_lock(&lock);
    if (!find_client(nClientID))
        ret = ERR_INVALID_CLIENT_ID;
    else
        *pStatus = fw_status;
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Finds the newest image named <product>-<version>.bin in folder: its path and version */
static int find_newest_image(const char *folder, int product, char *path, size_t path_size, char *version)
{
    DIR *dir = opendir(folder);
    struct dirent *entry;
    double newest = -1;

    if (!dir)
        return 0;
    while ((entry = readdir(dir))) {
        const char *name = entry->d_name;
        size_t length = strlen(name);
        char *dash, *version_end;
        double v;

        if (length < 5 || strcmp(name + length - 4, ".bin") != 0 || strtol(name, &dash, 10) != product
            || *dash != '-')
            continue;
        v = strtod(dash + 1, &version_end);
        if (version_end != name + length - 4 || version_end - dash - 1 > 16 || v <= newest)
            continue;
        newest = v;
        snprintf(path, path_size, "%s/%s", folder, name);
        snprintf(version, 17, "%.*s", (int) (version_end - dash - 1), dash + 1);
    }
    closedir(dir);
    return newest >= 0;
}

/* Copies the image over to the adapter in UPDATE_STEPS steps, FW_STATUS_UPGRADE_IN_PROGRESS
 * meanwhile; the adapter's firmware version then is the image's */
short RP1210_UpdateFirmware(short nClientID, const char *fpchFolder)
{
    char path[4096], version[17];
    FILE *image = NULL;
    long size, done = 0;
    size_t chunk, n;
    char *buffer;

    if (!is_client(nClientID))
        return ERR_INVALID_CLIENT_ID;
    if (!find_newest_image(fpchFolder, atoi(getenv(PRODUCT_ID_VARIABLE)), path, sizeof path, version)
        || !(image = fopen(path, "rb"))) {
        set_fw_status(FW_STATUS_UPGRADE_FAILED, 0, 0);
        return ERR_FW_IMAGE_NOT_FOUND;
    }
    fseek(image, 0, SEEK_END);
    size = ftell(image);
    rewind(image);
    chunk = size / UPDATE_STEPS + 1;
    buffer = malloc(chunk);
    set_fw_status(FW_STATUS_UPGRADE_IN_PROGRESS, size, 0);
    while ((n = fread(buffer, 1, chunk, image)) > 0) {
        usleep(UPDATE_STEP_US);
        done += n;
        set_fw_status(FW_STATUS_UPGRADE_IN_PROGRESS, size, done);
    }
    free(buffer);
    fclose(image);
    pthread_mutex_lock(&lock);
    strcpy(fw_version, version);
    pthread_mutex_unlock(&lock);
    set_fw_status(FW_STATUS_UPGRADE_FINISHED, size, size);
    return 0;
}
