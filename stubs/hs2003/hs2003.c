/*
 * Stand-in for the HYP2003 token's native library (libHS2003-pkcs11), not the vendor's code.
 * test_export returns the text of the environment variable HS2003_TOKEN_INFO, or NULL where it
 * is unset. Build: gcc -shared -fPIC -o libHS2003-pkcs11.so hs2003.c
 */
#include <stdlib.h>

const char *test_export(void)
{
    return getenv("HS2003_TOKEN_INFO");
}
