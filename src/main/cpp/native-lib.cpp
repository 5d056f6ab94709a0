#include <jni.h>
#include <android/log.h>
#include <unistd.h>

#include <atomic>
#include <fstream>
#include <sstream>
#include <string>
#include <vector>

#include "RP1210.h"

#define LOGTAG "RP1210_TEST"
#define LOGD(...) __android_log_print(ANDROID_LOG_DEBUG, LOGTAG, __VA_ARGS__)
#define LOGE(...) __android_log_print(ANDROID_LOG_ERROR, LOGTAG, __VA_ARGS__)

// The adapters whose driver (nuln3r32) this library uses advertise names with this prefix
#define BLE_DEVICE_PREFIX "USBL3"
#define DEVICE_ID 1
#define J1939_PROTOCOL "J1939:Baud=Auto"
#define WIFI_CONFIG_FILE "WiFiConfig.txt"
#define CMD_ID_GET_DEV_INFO 0x20
#define CMD_ID_UPDATE_DEV_INFO 0x21
#define BLE_RESPONSE_TIMEOUT_MS 10000
#define TEST_SEND_INTERVAL_US 100000

static std::string g_path;        // the app's files folder
static short g_client_id = -1;    // the client that Connect connected
static std::atomic<bool> g_test_running(false);
static std::atomic<bool> g_test_stop(false);

static std::string toString(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

static std::string toHex(const char *data, int length) {
    std::string hex;
    char byte[4];
    for (int i = 0; i < length; i++) {
        snprintf(byte, sizeof byte, "%02X ", (unsigned char) data[i]);
        hex += byte;
    }
    return hex;
}

static short connectJ1939() {
    return RP1210_ClientConnect(nullptr, DEVICE_ID, J1939_PROTOCOL, 0, 0, 0);
}

// The BleWrap object's class, as the activity handed it over to Rp1210Application
static jclass bleWrapClass(JNIEnv *env) {
    jclass application = env->FindClass("com/prilario/rp1210ble/Rp1210Application");
    jmethodID getter = env->GetStaticMethodID(application, "getBleWrapObject", "()Lcom/prilario/rp1210ble/BleWrap;");
    return env->GetObjectClass(env->CallStaticObjectMethod(application, getter));
}

// BleWrap.sendCmdMessage: connects, sends the command, waits for its answer and disconnects
static jbyteArray sendCmdMessage(JNIEnv *env, jstring deviceName, const std::string &command) {
    jclass bleWrap = bleWrapClass(env);
    jmethodID send = env->GetStaticMethodID(bleWrap, "sendCmdMessage", "(Ljava/lang/String;[BIZI)[B");
    jbyteArray bytes = env->NewByteArray(command.size());
    env->SetByteArrayRegion(bytes, 0, command.size(), (const jbyte *) command.data());
    return (jbyteArray) env->CallStaticObjectMethod(bleWrap, send, deviceName, bytes, (jint) command.size(),
                                                    JNI_TRUE, (jint) BLE_RESPONSE_TIMEOUT_MS);
}

static void logDeviceInfo(JNIEnv *env, jbyteArray info, const char *what) {
    if (info == nullptr) {
        LOGE("%s: no answer from the adapter", what);
        return;
    }
    jbyte *bytes = env->GetByteArrayElements(info, nullptr);
    std::string text((const char *) bytes, env->GetArrayLength(info));
    env->ReleaseByteArrayElements(info, bytes, JNI_ABORT);
    LOGD("%s:\n%s", what, text.c_str());
}

extern "C" JNIEXPORT jshort JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_Connect(JNIEnv *env, jobject, jstring path) {
    g_path = toString(env, path);
    short ret = connectJ1939();
    if (ret >= 0 && ret < 128) {
        g_client_id = ret;
        LOGD("RP1210_ClientConnect: client %d", ret);
    } else {
        LOGE("RP1210_ClientConnect returned error %d", ret);
    }
    return ret;
}

extern "C" JNIEXPORT jshort JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_Disconnect(JNIEnv *, jobject) {
    short ret = RP1210_ClientDisconnect(g_client_id);
    LOGD("RP1210_ClientDisconnect(%d) returned %d", g_client_id, ret);
    if (ret == 0)
        g_client_id = -1;
    return ret;
}

// "dllVersion;firmwareVersion", or null on an error
extern "C" JNIEXPORT jstring JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_GetVersions(JNIEnv *env, jobject) {
    char api[17], dll[17], firmware[17];
    short ret = RP1210_ReadDetailedVersion(g_client_id, api, dll, firmware);
    if (ret != 0) {
        LOGE("RP1210_ReadDetailedVersion returned error %d", ret);
        return nullptr;
    }
    LOGD("API version %s, DLL version %s, firmware version %s", api, dll, firmware);
    return env->NewStringUTF((std::string(dll) + ";" + firmware).c_str());
}

extern "C" JNIEXPORT jint JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_GetProductId(JNIEnv *, jobject) {
    int productId = -1;
    short ret = RP1210_GetProductId(g_client_id, &productId);
    if (ret != 0)
        LOGE("RP1210_GetProductId returned error %d", ret);
    return productId;
}

// "status;file_size;file_completed", or null on an error
extern "C" JNIEXPORT jstring JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_GetFirmwareStatus(JNIEnv *env, jobject) {
    RP1210_FW_STATUS status;
    short ret = RP1210_GetFirmwareStatus(g_client_id, &status);
    if (ret != 0) {
        LOGE("RP1210_GetFirmwareStatus returned error %d", ret);
        return nullptr;
    }
    std::ostringstream text;
    text << status.status << ";" << status.file_size << ";" << status.file_completed;
    return env->NewStringUTF(text.str().c_str());
}

// Applies the firmware image in the files folder; blocks until the update ends
extern "C" JNIEXPORT jshort JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_UpdateFirmware(JNIEnv *, jobject) {
    LOGD("Updating firmware from %s", g_path.c_str());
    short ret = RP1210_UpdateFirmware(g_client_id, g_path.c_str());
    LOGD("RP1210_UpdateFirmware returned %d", ret);
    return ret;
}

// Sends a J1939 request and reads what comes back until a second call stops it
extern "C" JNIEXPORT void JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_Rp1210Test(JNIEnv *env, jobject, jstring path) {
    bool running = false;
    if (!g_test_running.compare_exchange_strong(running, true)) {
        LOGD("Stopping the test");
        g_test_stop = true;
        return;
    }
    g_test_stop = false;
    g_path = toString(env, path);
    short client = connectJ1939();
    if (client < 0 || client > 127) {
        LOGE("Test: RP1210_ClientConnect returned error %d", client);
        g_test_running = false;
        return;
    }
    char echo = ECHO_ON;
    short ret = RP1210_SendCommand(RP1210_Echo_Transmitted_Messages, client, &echo, 1);
    if (ret != 0)
        LOGE("Test: echo command returned error %d", ret);

    // Request PGN 65242 (software identification) from all: PGN 59904, priority 6, from 0xF9 to 0xFF
    char request[] = {0x00, (char) 0xEA, 0x00, 0x06, (char) 0xF9, (char) 0xFF, (char) 0xDA, (char) 0xFE, 0x00};
    char message[2048];
    int sent = 0, read = 0;
    while (!g_test_stop) {
        ret = RP1210_SendMessage(client, request, sizeof request, 0, 0);
        if (ret == 0) {
            sent++;
            LOGD("Sent: %s", toHex(request, sizeof request).c_str());
        } else {
            LOGE("RP1210_SendMessage returned error %d", ret);
        }
        while ((ret = RP1210_ReadMessage(client, message, sizeof message, 0)) > 0) {
            read++;
            LOGD("Read: %s", toHex(message, ret).c_str());
        }
        if (ret < 0)
            LOGE("RP1210_ReadMessage returned error %d", -ret);
        usleep(TEST_SEND_INTERVAL_US);
    }
    RP1210_ClientDisconnect(client);
    LOGD("Test complete: %d messages sent, %d messages read", sent, read);
    g_test_running = false;
}

// The adapters found over BLE as "name,0,address" each, or null when there are none
extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_ScanBle(JNIEnv *env, jobject, jstring path) {
    g_path = toString(env, path);
    jclass bleWrap = bleWrapClass(env);
    jmethodID scan = env->GetStaticMethodID(bleWrap, "scan", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring found = (jstring) env->CallStaticObjectMethod(bleWrap, scan, env->NewStringUTF(BLE_DEVICE_PREFIX));
    std::vector<std::string> devices;
    std::istringstream list(toString(env, found));
    for (std::string device; std::getline(list, device, ';');)
        devices.push_back(device);
    LOGD("BLE scan found %zu devices", devices.size());
    if (devices.empty())
        return nullptr;
    jobjectArray result = env->NewObjectArray(devices.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < devices.size(); i++)
        env->SetObjectArrayElement(result, i, env->NewStringUTF(devices[i].c_str()));
    return result;
}

// Configures the adapter's Wi-Fi over BLE with the settings file in the files folder
extern "C" JNIEXPORT void JNICALL
Java_com_prilario_rp1210test_Rp1210Lib_WiFiConfig(JNIEnv *env, jobject, jstring device_name) {
    std::string name = toString(env, device_name);
    LOGD("Configuring Wi-Fi of %s", name.c_str());
    logDeviceInfo(env, sendCmdMessage(env, device_name, std::string(1, CMD_ID_GET_DEV_INFO)), "Device info");

    std::ifstream file(g_path + "/" WIFI_CONFIG_FILE);
    if (!file) {
        LOGE("Cannot read %s/%s", g_path.c_str(), WIFI_CONFIG_FILE);
        return;
    }
    std::stringstream settings;
    settings << file.rdbuf();
    sendCmdMessage(env, device_name, std::string(1, CMD_ID_UPDATE_DEV_INFO) + settings.str());
    LOGD("Sent the Wi-Fi settings to %s", name.c_str());

    logDeviceInfo(env, sendCmdMessage(env, device_name, std::string(1, CMD_ID_GET_DEV_INFO)),
                  "Device info after the Wi-Fi settings");
}
