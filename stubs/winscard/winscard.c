/*
 * STAND-IN for the Windows smart-card library (winscard), as the JNA interface
 * com.zentalio.smartcard.Winscard declares it. Built by the Maven build into libwinscard.so.
 * The readers and their serial numbers come from the settings file named by the environment
 * variable STUBS_READERS (default stubs/readers.properties), the file the card reader
 * stand-in reads. A card handle is the reader's number in that file. As PC/SC does, it holds at
 * most MAX_CONTEXTS established contexts at once until they are released.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define SCARD_S_SUCCESS 0x00000000L
#define SCARD_E_INVALID_HANDLE 0x80100003L
#define SCARD_E_NO_MEMORY 0x80100006L
#define SCARD_E_INSUFFICIENT_BUFFER 0x80100008L
#define SCARD_E_UNKNOWN_READER 0x80100009L
#define SCARD_E_UNSUPPORTED_FEATURE 0x80100022L
#define SCARD_ATTR_VENDOR_IFD_SERIAL_NO 0x00010103

/* Looks up "reader.<number>.<field>" in the settings file; returns 1 and fills value when found. */
static int setting(long number, const char *field, char *value, size_t size)
{
    const char *path = getenv("STUBS_READERS");
    char key[64], line[512];
    FILE *file = fopen(path ? path : "stubs/readers.properties", "r");
    int found = 0;

    if (file == NULL) {
        return 0;
    }
    snprintf(key, sizeof key, "reader.%ld.%s=", number, field);
    while (!found && fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, key, strlen(key)) == 0) {
            line[strcspn(line, "\r\n")] = '\0';
            snprintf(value, size, "%s", line + strlen(key));
            found = 1;
        }
    }
    fclose(file);
    return found;
}

#define MAX_CONTEXTS 16
static int contexts;

long SCardEstablishContext(int dwScope, void *pvReserved1, void *pvReserved2, long *phContext)
{
    if (contexts == MAX_CONTEXTS) {
        return SCARD_E_NO_MEMORY;
    }
    *phContext = ++contexts;
    return SCARD_S_SUCCESS;
}

long SCardReleaseContext(long hContext)
{
    if (contexts == 0) {
        return SCARD_E_INVALID_HANDLE;
    }
    contexts--;
    return SCARD_S_SUCCESS;
}

long SCardConnectW(long hContext, const wchar_t *szReader, int dwShareMode, int dwPreferredProtocols,
                   long long *phCard, int *pdwActiveProtocol)
{
    char reader[256], name[256];
    long number;

    wcstombs(reader, szReader, sizeof reader);
    reader[sizeof reader - 1] = '\0';
    for (number = 1; setting(number, "name", name, sizeof name); number++) {
        if (strcmp(name, reader) == 0) {
            *phCard = number;
            *pdwActiveProtocol = 0;
            return SCARD_S_SUCCESS;
        }
    }
    return SCARD_E_UNKNOWN_READER;
}

long SCardGetAttrib(long hCard, int dwAttrId, unsigned char *pbAttr, int *pcbAttrLen)
{
    char serial[256];
    int length;

    if (!setting(hCard, "name", serial, sizeof serial)) {
        return SCARD_E_INVALID_HANDLE;
    }
    if (dwAttrId != SCARD_ATTR_VENDOR_IFD_SERIAL_NO || !setting(hCard, "serial", serial, sizeof serial)) {
        return SCARD_E_UNSUPPORTED_FEATURE;
    }
    length = (int) strlen(serial) + 1;
    if (pbAttr == NULL) {
        *pcbAttrLen = length;
        return SCARD_S_SUCCESS;
    }
    if (*pcbAttrLen < length) {
        *pcbAttrLen = length;
        return SCARD_E_INSUFFICIENT_BUFFER;
    }
    memcpy(pbAttr, serial, length);
    *pcbAttrLen = length;
    return SCARD_S_SUCCESS;
}

long SCardDisconnect(long hCard, int dwDisposition)
{
    char name[256];
    return setting(hCard, "name", name, sizeof name) ? SCARD_S_SUCCESS : SCARD_E_INVALID_HANDLE;
}
