/*
 * NativeCryptoki: the JNI half of no.quanevan.bankid.jnativecryptoki.JNativeCryptoki.
 *
 * Loads a PKCS#11 module (dlopen + C_GetFunctionList) and exposes the calls the
 * Java wrapper uses. Every native returns a status string ("0" = success, a CK_RV
 * in decimal, or one of the JNativeCryptokiErrors codes); array results carry the
 * status in element 0 and the payload from element 1.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I/usr/include/p11-kit-1
 *        -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libNativeCryptoki.so NativeCryptoki.c -ldl
 */
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jni.h>
#include <p11-kit/pkcs11.h>

/* Version reported by GetVersion: one prefix character, then major_minor_patch. */
#define NATIVECRYPTOKI_VERSION "V1_3_0"

/* Error codes of this library (jnativecryptoki/constants/JNativeCryptokiErrors). */
#define E_DRIVER_NOT_LOADABLE        10001
#define E_INITIALIZE_NOT_FOUND       10002
#define E_GETSLOTLIST_NOT_FOUND      10004
#define E_OPENSESSION_NOT_FOUND      10006
#define E_LOGIN_NOT_FOUND            10008
#define E_GENERATEKEYPAIR_NOT_FOUND  10010
#define E_LOGOUT_NOT_FOUND           10012
#define E_CLOSESESSION_NOT_FOUND     10014
#define E_FINALIZE_NOT_FOUND         10016
#define E_SIGNINIT_NOT_FOUND         10020
#define E_SIGN_NOT_FOUND             10022
#define E_FINDOBJECTSINIT_NOT_FOUND  10024
#define E_FINDOBJECTS_NOT_FOUND      10026
#define E_FINDOBJECTSFINAL_NOT_FOUND 10028
#define E_ITEM_NOT_FOUND             10030
#define E_DRIVER_IS_NULL             10033
#define E_PIN_IS_NULL                10034
#define E_DATA_IS_NULL               10035
#define E_LABEL_IS_NULL              10036
#define E_BASE64_SIGNATURE_FAILED    10037
#define E_ATTRIBUTE_IS_NULL          10038
#define E_GETATTRIBUTE_NOT_FOUND     10039
#define E_BASE64_MODULUS_FAILED      10041
#define E_SETATTRIBUTE_NOT_FOUND     10042
#define E_UNKNOWN_ATTRIBUTE          10044
#define E_EXPONENT_IS_NULL           10045
#define E_BASE64_EXPONENT_FAILED     10046
#define E_GETTOKENINFO_NOT_FOUND     10047
#define E_DESTROYOBJECT_NOT_FOUND    10048
#define E_UNKNOWN_SEARCH_REQUEST     10050

/* Search modes of FindObjectsInit. */
#define SEARCH_ALL_WITH_LABEL        0
#define SEARCH_PRIVATE_KEY_LABEL     1

/* Exported name of a native method of JNativeCryptoki. */
#define JNI(name) JNICALL Java_no_quanevan_bankid_jnativecryptoki_JNativeCryptoki_##name

/* True when the module is not loaded or lacks the given function. */
#define MISSING(fn) (p11 == NULL || p11->fn == NULL)

/* The loaded PKCS#11 module and its function list. */
static void *module = NULL;
static CK_FUNCTION_LIST_PTR p11 = NULL;

/* ---- helpers ------------------------------------------------------------ */

/* Status string: decimal, vendor-defined codes as signed 32-bit. */
static jstring status(JNIEnv *env, CK_RV rv)
{
    char buf[16];

    snprintf(buf, sizeof buf, "%ld", (long)(int32_t)(uint32_t)rv);
    return (*env)->NewStringUTF(env, buf);
}

/* String array with the status in [0] and n empty payload slots. */
static jobjectArray result(JNIEnv *env, CK_RV rv, jsize n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr;
    jstring st;

    if (cls == NULL)
        return NULL;
    arr = (*env)->NewObjectArray(env, n + 1, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    if (arr == NULL)
        return NULL;
    st = status(env, rv);
    (*env)->SetObjectArrayElement(env, arr, 0, st);
    (*env)->DeleteLocalRef(env, st);
    return arr;
}

/* Stores a string in arr[i] and drops the local reference. */
static void put(JNIEnv *env, jobjectArray arr, jsize i, jstring s)
{
    (*env)->SetObjectArrayElement(env, arr, i, s);
    (*env)->DeleteLocalRef(env, s);
}

/* Stores a C string in arr[i]. */
static void put_text(JNIEnv *env, jobjectArray arr, jsize i, const char *s)
{
    put(env, arr, i, (*env)->NewStringUTF(env, s));
}

/* Stores a handle in arr[i], as a decimal that Long.parseLong reads back. */
static void put_handle(JNIEnv *env, jobjectArray arr, jsize i, CK_ULONG h)
{
    char buf[24];

    snprintf(buf, sizeof buf, "%ld", (long)h);
    put_text(env, arr, i, buf);
}

/* Stores a counter in arr[i]; CK_UNAVAILABLE_INFORMATION becomes "-1". */
static void put_count(JNIEnv *env, jobjectArray arr, jsize i, CK_ULONG n)
{
    char buf[24];

    if (n == CK_UNAVAILABLE_INFORMATION)
        snprintf(buf, sizeof buf, "-1");
    else
        snprintf(buf, sizeof buf, "%lu", n);
    put_text(env, arr, i, buf);
}

/* Stores a version as "major.minor" in arr[i]. */
static void put_version(JNIEnv *env, jobjectArray arr, jsize i, CK_VERSION v)
{
    char buf[16];

    snprintf(buf, sizeof buf, "%u.%u", v.major, v.minor);
    put_text(env, arr, i, buf);
}

/* Stores a blank-padded PKCS#11 text field (UTF-8) in arr[i], trailing blanks removed.
 * Decoded by java.lang.String so any byte sequence gives a valid string. */
static void put_padded(JNIEnv *env, jobjectArray arr, jsize i, const CK_UTF8CHAR *s, jsize len)
{
    jclass cls;
    jmethodID ctor;
    jbyteArray bytes;
    jstring charset;

    while (len > 0 && (s[len - 1] == ' ' || s[len - 1] == '\0'))
        len--;
    cls = (*env)->FindClass(env, "java/lang/String");
    if (cls == NULL)
        return;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    bytes = (*env)->NewByteArray(env, len);
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (ctor != NULL && bytes != NULL && charset != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)s);
        put(env, arr, i, (jstring)(*env)->NewObject(env, cls, ctor, bytes, charset));
    }
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cls);
}

/* Standard Base64 with '=' padding and no line breaks; NULL when out of memory. */
static char *base64(const CK_BYTE *in, CK_ULONG len)
{
    static const char tab[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    char *p = out;
    CK_ULONG i;

    if (out == NULL)
        return NULL;
    for (i = 0; i + 2 < len; i += 3) {
        *p++ = tab[in[i] >> 2];
        *p++ = tab[((in[i] & 0x03) << 4) | (in[i + 1] >> 4)];
        *p++ = tab[((in[i + 1] & 0x0f) << 2) | (in[i + 2] >> 6)];
        *p++ = tab[in[i + 2] & 0x3f];
    }
    if (i < len) {
        *p++ = tab[in[i] >> 2];
        if (i + 1 < len) {
            *p++ = tab[((in[i] & 0x03) << 4) | (in[i + 1] >> 4)];
            *p++ = tab[(in[i + 1] & 0x0f) << 2];
        } else {
            *p++ = tab[(in[i] & 0x03) << 4];
            *p++ = '=';
        }
        *p++ = '=';
    }
    *p = '\0';
    return out;
}

/* ---- library and module ------------------------------------------------- */

/* GetVersion() -> [status, version]. */
JNIEXPORT jobjectArray JNI(GetVersion)(JNIEnv *env, jobject self)
{
    jobjectArray arr = result(env, CKR_OK, 1);

    if (arr != NULL)
        put_text(env, arr, 1, NATIVECRYPTOKI_VERSION);
    return arr;
}

/* LoadDriver(path): dlopen the module and fetch its function list. */
JNIEXPORT jstring JNI(LoadDriver)(JNIEnv *env, jobject self, jstring path)
{
    const char *name;
    void *handle;
    CK_C_GetFunctionList getList;
    CK_FUNCTION_LIST_PTR list = NULL;
    CK_RV rv;

    if (path == NULL)
        return status(env, E_DRIVER_IS_NULL);
    name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL)
        return NULL;
    handle = dlopen(name, RTLD_NOW | RTLD_LOCAL);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (handle == NULL)
        return status(env, E_DRIVER_NOT_LOADABLE);

    getList = (CK_C_GetFunctionList)dlsym(handle, "C_GetFunctionList");
    if (getList == NULL) {
        dlclose(handle);
        return status(env, E_DRIVER_NOT_LOADABLE);
    }
    rv = getList(&list);
    if (rv == CKR_OK && list == NULL)
        rv = CKR_GENERAL_ERROR;
    if (rv != CKR_OK) {
        dlclose(handle);
        return status(env, rv);
    }

    /* A module loaded earlier is released; reloading the same path keeps it mapped. */
    if (module != NULL)
        dlclose(module);
    module = handle;
    p11 = list;
    return status(env, CKR_OK);
}

/* Initialize(): C_Initialize, telling the module the caller is multi-threaded. */
JNIEXPORT jstring JNI(Initialize)(JNIEnv *env, jobject self)
{
    CK_C_INITIALIZE_ARGS args;
    CK_RV rv;

    if (MISSING(C_Initialize))
        return status(env, E_INITIALIZE_NOT_FOUND);
    memset(&args, 0, sizeof args);
    args.flags = CKF_OS_LOCKING_OK;
    rv = p11->C_Initialize(&args);
    if (rv == CKR_CANT_LOCK)
        rv = p11->C_Initialize(NULL);
    return status(env, rv);
}

/* Finalize(): C_Finalize(NULL). The module stays loaded for a later Initialize. */
JNIEXPORT jstring JNI(Finalize)(JNIEnv *env, jobject self)
{
    if (MISSING(C_Finalize))
        return status(env, E_FINALIZE_NOT_FOUND);
    return status(env, p11->C_Finalize(NULL));
}

/* ---- slots and tokens --------------------------------------------------- */

/* GetSlotList(tokenPresent) -> [status, slotId...]. */
JNIEXPORT jobjectArray JNI(GetSlotList)(JNIEnv *env, jobject self, jint tokenPresent)
{
    CK_BBOOL present = tokenPresent ? CK_TRUE : CK_FALSE;
    CK_SLOT_ID_PTR slots = NULL, grown;
    CK_ULONG count = 0, i;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_GetSlotList))
        return result(env, E_GETSLOTLIST_NOT_FOUND, 0);
    /* Ask for the count, then the list; retry if slots appeared in between. */
    do {
        rv = p11->C_GetSlotList(present, NULL, &count);
        if (rv != CKR_OK || count == 0)
            break;
        grown = realloc(slots, count * sizeof *slots);
        if (grown == NULL) {
            rv = CKR_HOST_MEMORY;
            break;
        }
        slots = grown;
        rv = p11->C_GetSlotList(present, slots, &count);
    } while (rv == CKR_BUFFER_TOO_SMALL);

    if (rv != CKR_OK) {
        free(slots);
        return result(env, rv, 0);
    }
    arr = result(env, CKR_OK, (jsize)count);
    for (i = 0; arr != NULL && i < count; i++) {
        char buf[24];

        snprintf(buf, sizeof buf, "%lu", slots[i]);
        put_text(env, arr, (jsize)i + 1, buf);
    }
    free(slots);
    return arr;
}

/* GetTokenInfo(slot) -> [status, 18 fields in TokenInfo order]. */
JNIEXPORT jobjectArray JNI(GetTokenInfo)(JNIEnv *env, jobject self, jint slot)
{
    CK_TOKEN_INFO ti;
    jobjectArray arr;
    char buf[16];
    CK_RV rv;

    if (MISSING(C_GetTokenInfo))
        return result(env, E_GETTOKENINFO_NOT_FOUND, 0);
    memset(&ti, 0, sizeof ti);
    rv = p11->C_GetTokenInfo((CK_SLOT_ID)(uint32_t)slot, &ti);
    if (rv != CKR_OK)
        return result(env, rv, 0);

    arr = result(env, CKR_OK, 18);
    if (arr == NULL)
        return NULL;
    put_padded(env, arr, 1, ti.label, sizeof ti.label);
    put_padded(env, arr, 2, ti.manufacturerID, sizeof ti.manufacturerID);
    put_padded(env, arr, 3, ti.model, sizeof ti.model);
    put_padded(env, arr, 4, ti.serialNumber, sizeof ti.serialNumber);
    put_count(env, arr, 5, ti.ulMaxSessionCount);
    put_count(env, arr, 6, ti.ulSessionCount);
    put_count(env, arr, 7, ti.ulMaxRwSessionCount);
    put_count(env, arr, 8, ti.ulRwSessionCount);
    put_count(env, arr, 9, ti.ulMaxPinLen);
    put_count(env, arr, 10, ti.ulMinPinLen);
    put_count(env, arr, 11, ti.ulTotalPublicMemory);
    put_count(env, arr, 12, ti.ulFreePublicMemory);
    put_count(env, arr, 13, ti.ulTotalPrivateMemory);
    put_count(env, arr, 14, ti.ulFreePrivateMemory);
    put_version(env, arr, 15, ti.hardwareVersion);
    put_version(env, arr, 16, ti.firmwareVersion);
    put_padded(env, arr, 17, ti.utcTime, sizeof ti.utcTime);
    /* Flags as a signed 32-bit decimal, the form Integer.parseInt reads. */
    snprintf(buf, sizeof buf, "%d", (int32_t)(uint32_t)ti.flags);
    put_text(env, arr, 18, buf);
    return arr;
}

/* ---- sessions ----------------------------------------------------------- */

/* OpenSession(slot, flags) -> [status, hSession]. */
JNIEXPORT jobjectArray JNI(OpenSession)(JNIEnv *env, jobject self, jint slot, jint flags)
{
    CK_SESSION_HANDLE h = CK_INVALID_HANDLE;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_OpenSession))
        return result(env, E_OPENSESSION_NOT_FOUND, 0);
    rv = p11->C_OpenSession((CK_SLOT_ID)(uint32_t)slot, (CK_FLAGS)(uint32_t)flags,
                            NULL, NULL, &h);
    if (rv != CKR_OK)
        return result(env, rv, 0);
    arr = result(env, CKR_OK, 1);
    if (arr != NULL)
        put_handle(env, arr, 1, h);
    return arr;
}

/* Login(hSession, userType, pin): C_Login. */
JNIEXPORT jstring JNI(Login)(JNIEnv *env, jobject self, jlong h, jint role, jstring pin)
{
    const char *p;
    CK_RV rv;

    if (MISSING(C_Login))
        return status(env, E_LOGIN_NOT_FOUND);
    if (pin == NULL)
        return status(env, E_PIN_IS_NULL);
    p = (*env)->GetStringUTFChars(env, pin, NULL);
    if (p == NULL)
        return NULL;
    rv = p11->C_Login((CK_SESSION_HANDLE)h, (CK_USER_TYPE)(uint32_t)role,
                      (CK_UTF8CHAR_PTR)p, strlen(p));
    (*env)->ReleaseStringUTFChars(env, pin, p);
    return status(env, rv);
}

/* LogOut(hSession): C_Logout. */
JNIEXPORT jstring JNI(LogOut)(JNIEnv *env, jobject self, jlong h)
{
    if (MISSING(C_Logout))
        return status(env, E_LOGOUT_NOT_FOUND);
    return status(env, p11->C_Logout((CK_SESSION_HANDLE)h));
}

/* CloseSession(hSession): C_CloseSession. */
JNIEXPORT jstring JNI(CloseSession)(JNIEnv *env, jobject self, jlong h)
{
    if (MISSING(C_CloseSession))
        return status(env, E_CLOSESESSION_NOT_FOUND);
    return status(env, p11->C_CloseSession((CK_SESSION_HANDLE)h));
}

/* ---- keys --------------------------------------------------------------- */

/* GenerateKeyPair(hSession, label, bits, exponent, expLen) -> [status, hPublic, hPrivate].
 * Both keys are token objects; the private key signs and its label can be changed. */
JNIEXPORT jobjectArray JNI(GenerateKeyPair)(JNIEnv *env, jobject self, jlong h, jstring label,
                                           jint bits, jbyteArray exponent, jint expLen)
{
    CK_MECHANISM mech = { CKM_RSA_PKCS_KEY_PAIR_GEN, NULL, 0 };
    CK_OBJECT_CLASS pubClass = CKO_PUBLIC_KEY, privClass = CKO_PRIVATE_KEY;
    CK_KEY_TYPE keyType = CKK_RSA;
    CK_BBOOL yes = CK_TRUE, no = CK_FALSE;
    CK_ULONG modBits = (CK_ULONG)(uint32_t)bits;
    CK_OBJECT_HANDLE hPub = CK_INVALID_HANDLE, hPriv = CK_INVALID_HANDLE;
    const char *lbl;
    jbyte *exp;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_GenerateKeyPair))
        return result(env, E_GENERATEKEYPAIR_NOT_FOUND, 0);
    if (label == NULL)
        return result(env, E_LABEL_IS_NULL, 0);
    if (exponent == NULL || expLen <= 0)
        return result(env, E_EXPONENT_IS_NULL, 0);
    if (expLen > (*env)->GetArrayLength(env, exponent))
        return result(env, CKR_ARGUMENTS_BAD, 0);

    lbl = (*env)->GetStringUTFChars(env, label, NULL);
    if (lbl == NULL)
        return NULL;
    exp = (*env)->GetByteArrayElements(env, exponent, NULL);
    if (exp == NULL) {
        (*env)->ReleaseStringUTFChars(env, label, lbl);
        return NULL;
    }
    {
        CK_ATTRIBUTE pub[] = {
            { CKA_CLASS, &pubClass, sizeof pubClass },
            { CKA_KEY_TYPE, &keyType, sizeof keyType },
            { CKA_TOKEN, &yes, sizeof yes },
            { CKA_PRIVATE, &no, sizeof no },
            { CKA_MODIFIABLE, &yes, sizeof yes },
            { CKA_LABEL, (void *)lbl, strlen(lbl) },
            { CKA_VERIFY, &yes, sizeof yes },
            { CKA_MODULUS_BITS, &modBits, sizeof modBits },
            { CKA_PUBLIC_EXPONENT, exp, (CK_ULONG)expLen },
        };
        CK_ATTRIBUTE priv[] = {
            { CKA_CLASS, &privClass, sizeof privClass },
            { CKA_KEY_TYPE, &keyType, sizeof keyType },
            { CKA_TOKEN, &yes, sizeof yes },
            { CKA_PRIVATE, &yes, sizeof yes },
            { CKA_SENSITIVE, &yes, sizeof yes },
            { CKA_MODIFIABLE, &yes, sizeof yes },
            { CKA_LABEL, (void *)lbl, strlen(lbl) },
            { CKA_SIGN, &yes, sizeof yes },
        };

        rv = p11->C_GenerateKeyPair((CK_SESSION_HANDLE)h, &mech,
                                    pub, sizeof pub / sizeof pub[0],
                                    priv, sizeof priv / sizeof priv[0], &hPub, &hPriv);
    }
    (*env)->ReleaseByteArrayElements(env, exponent, exp, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, label, lbl);

    if (rv != CKR_OK)
        return result(env, rv, 0);
    arr = result(env, CKR_OK, 2);
    if (arr != NULL) {
        put_handle(env, arr, 1, hPub);
        put_handle(env, arr, 2, hPriv);
    }
    return arr;
}

/* GetAttributeValue(hSession, hObject, "modulus" | "exponent") -> [status, base64 value]. */
JNIEXPORT jobjectArray JNI(GetAttributeValue)(JNIEnv *env, jobject self, jlong h, jlong obj,
                                             jstring attribute)
{
    CK_ATTRIBUTE attr = { 0, NULL, 0 };
    CK_RV b64Error;
    const char *name;
    char *text;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_GetAttributeValue))
        return result(env, E_GETATTRIBUTE_NOT_FOUND, 0);
    if (attribute == NULL)
        return result(env, E_ATTRIBUTE_IS_NULL, 0);
    name = (*env)->GetStringUTFChars(env, attribute, NULL);
    if (name == NULL)
        return NULL;
    if (strcmp(name, "modulus") == 0) {
        attr.type = CKA_MODULUS;
        b64Error = E_BASE64_MODULUS_FAILED;
    } else if (strcmp(name, "exponent") == 0) {
        attr.type = CKA_PUBLIC_EXPONENT;
        b64Error = E_BASE64_EXPONENT_FAILED;
    } else {
        b64Error = 0;
    }
    (*env)->ReleaseStringUTFChars(env, attribute, name);
    if (b64Error == 0)
        return result(env, E_UNKNOWN_ATTRIBUTE, 0);

    /* Ask for the length, then the value. */
    rv = p11->C_GetAttributeValue((CK_SESSION_HANDLE)h, (CK_OBJECT_HANDLE)obj, &attr, 1);
    if (rv != CKR_OK)
        return result(env, rv, 0);
    attr.pValue = malloc(attr.ulValueLen ? attr.ulValueLen : 1);
    if (attr.pValue == NULL)
        return result(env, CKR_HOST_MEMORY, 0);
    rv = p11->C_GetAttributeValue((CK_SESSION_HANDLE)h, (CK_OBJECT_HANDLE)obj, &attr, 1);
    if (rv != CKR_OK) {
        free(attr.pValue);
        return result(env, rv, 0);
    }
    text = base64(attr.pValue, attr.ulValueLen);
    free(attr.pValue);
    if (text == NULL)
        return result(env, b64Error, 0);
    arr = result(env, CKR_OK, 1);
    if (arr != NULL)
        put_text(env, arr, 1, text);
    free(text);
    return arr;
}

/* SetAttributeValue(hSession, hPublic, hPrivate, label): CKA_LABEL on both keys. */
JNIEXPORT jstring JNI(SetAttributeValue)(JNIEnv *env, jobject self, jlong h, jlong hPub,
                                        jlong hPriv, jstring label)
{
    CK_ATTRIBUTE attr = { CKA_LABEL, NULL, 0 };
    const char *lbl;
    CK_RV rv;

    if (MISSING(C_SetAttributeValue))
        return status(env, E_SETATTRIBUTE_NOT_FOUND);
    if (label == NULL)
        return status(env, E_LABEL_IS_NULL);
    lbl = (*env)->GetStringUTFChars(env, label, NULL);
    if (lbl == NULL)
        return NULL;
    attr.pValue = (void *)lbl;
    attr.ulValueLen = strlen(lbl);
    rv = p11->C_SetAttributeValue((CK_SESSION_HANDLE)h, (CK_OBJECT_HANDLE)hPub, &attr, 1);
    if (rv == CKR_OK)
        rv = p11->C_SetAttributeValue((CK_SESSION_HANDLE)h, (CK_OBJECT_HANDLE)hPriv, &attr, 1);
    (*env)->ReleaseStringUTFChars(env, label, lbl);
    return status(env, rv);
}

/* DestroyObject(hSession, hObject): C_DestroyObject. */
JNIEXPORT jstring JNI(DestroyObject)(JNIEnv *env, jobject self, jlong h, jlong obj)
{
    if (MISSING(C_DestroyObject))
        return status(env, E_DESTROYOBJECT_NOT_FOUND);
    return status(env, p11->C_DestroyObject((CK_SESSION_HANDLE)h, (CK_OBJECT_HANDLE)obj));
}

/* ---- search ------------------------------------------------------------- */

/* FindObjectsInit(hSession, label, mode): mode 1 = private keys with the label,
 * mode 0 = every object with the label. */
JNIEXPORT jstring JNI(FindObjectsInit)(JNIEnv *env, jobject self, jlong h, jstring label,
                                      jint mode)
{
    CK_OBJECT_CLASS privClass = CKO_PRIVATE_KEY;
    CK_ATTRIBUTE templ[2];
    const char *lbl;
    CK_RV rv;

    if (MISSING(C_FindObjectsInit))
        return status(env, E_FINDOBJECTSINIT_NOT_FOUND);
    if (label == NULL)
        return status(env, E_LABEL_IS_NULL);
    if (mode != SEARCH_ALL_WITH_LABEL && mode != SEARCH_PRIVATE_KEY_LABEL)
        return status(env, E_UNKNOWN_SEARCH_REQUEST);
    lbl = (*env)->GetStringUTFChars(env, label, NULL);
    if (lbl == NULL)
        return NULL;
    templ[0].type = CKA_LABEL;
    templ[0].pValue = (void *)lbl;
    templ[0].ulValueLen = strlen(lbl);
    templ[1].type = CKA_CLASS;
    templ[1].pValue = &privClass;
    templ[1].ulValueLen = sizeof privClass;
    rv = p11->C_FindObjectsInit((CK_SESSION_HANDLE)h, templ,
                                mode == SEARCH_PRIVATE_KEY_LABEL ? 2 : 1);
    (*env)->ReleaseStringUTFChars(env, label, lbl);
    return status(env, rv);
}

/* FindObjects(hSession) -> [status, handle...]; "10030" alone when nothing matches. */
JNIEXPORT jobjectArray JNI(FindObjects)(JNIEnv *env, jobject self, jlong h)
{
    CK_OBJECT_HANDLE_PTR found = NULL, grown;
    CK_ULONG total = 0, got, i;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_FindObjects))
        return result(env, E_FINDOBJECTS_NOT_FOUND, 0);
    /* Collect in batches of 32 until the module returns none. */
    do {
        grown = realloc(found, (total + 32) * sizeof *found);
        if (grown == NULL) {
            free(found);
            return result(env, CKR_HOST_MEMORY, 0);
        }
        found = grown;
        got = 0;
        rv = p11->C_FindObjects((CK_SESSION_HANDLE)h, found + total, 32, &got);
        total += got;
    } while (rv == CKR_OK && got > 0);

    if (rv != CKR_OK || total == 0) {
        free(found);
        return result(env, rv != CKR_OK ? rv : E_ITEM_NOT_FOUND, 0);
    }
    arr = result(env, CKR_OK, (jsize)total);
    for (i = 0; arr != NULL && i < total; i++)
        put_handle(env, arr, (jsize)i + 1, found[i]);
    free(found);
    return arr;
}

/* FindObjectsFinal(hSession): C_FindObjectsFinal. */
JNIEXPORT jstring JNI(FindObjectsFinal)(JNIEnv *env, jobject self, jlong h)
{
    if (MISSING(C_FindObjectsFinal))
        return status(env, E_FINDOBJECTSFINAL_NOT_FOUND);
    return status(env, p11->C_FindObjectsFinal((CK_SESSION_HANDLE)h));
}

/* ---- signing ------------------------------------------------------------ */

/* SignInit(hSession, hPrivate): C_SignInit with CKM_RSA_PKCS (input is a DER DigestInfo). */
JNIEXPORT jstring JNI(SignInit)(JNIEnv *env, jobject self, jlong h, jlong key)
{
    CK_MECHANISM mech = { CKM_RSA_PKCS, NULL, 0 };

    if (MISSING(C_SignInit))
        return status(env, E_SIGNINIT_NOT_FOUND);
    return status(env, p11->C_SignInit((CK_SESSION_HANDLE)h, &mech, (CK_OBJECT_HANDLE)key));
}

/* Sign(hSession, data, len) -> [status, base64 signature]. */
JNIEXPORT jobjectArray JNI(Sign)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint len)
{
    CK_BYTE_PTR sig = NULL;
    CK_ULONG sigLen = 0;
    jbyte *in;
    char *text;
    jobjectArray arr;
    CK_RV rv;

    if (MISSING(C_Sign))
        return result(env, E_SIGN_NOT_FOUND, 0);
    if (data == NULL)
        return result(env, E_DATA_IS_NULL, 0);
    if (len < 0 || len > (*env)->GetArrayLength(env, data))
        return result(env, CKR_ARGUMENTS_BAD, 0);
    in = (*env)->GetByteArrayElements(env, data, NULL);
    if (in == NULL)
        return NULL;
    /* Ask for the signature length (keeps the operation active), then sign. */
    rv = p11->C_Sign((CK_SESSION_HANDLE)h, (CK_BYTE_PTR)in, (CK_ULONG)len, NULL, &sigLen);
    if (rv == CKR_OK) {
        sig = malloc(sigLen ? sigLen : 1);
        if (sig == NULL)
            rv = CKR_HOST_MEMORY;
        else
            rv = p11->C_Sign((CK_SESSION_HANDLE)h, (CK_BYTE_PTR)in, (CK_ULONG)len, sig, &sigLen);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (rv != CKR_OK) {
        free(sig);
        return result(env, rv, 0);
    }
    text = base64(sig, sigLen);
    free(sig);
    if (text == NULL)
        return result(env, E_BASE64_SIGNATURE_FAILED, 0);
    arr = result(env, CKR_OK, 1);
    if (arr != NULL)
        put_text(env, arr, 1, text);
    free(text);
    return arr;
}
