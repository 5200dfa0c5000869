/*
 * iconvJNI: ConvertJNI.Convert(encFrom, encTo, input, inLen) converts the first inLen bytes of input
 * from encFrom to encTo with the C library's iconv and returns the converted bytes. A byte that is not
 * valid in encFrom is skipped; an unknown charset throws IOException. ICU's detector names some charsets
 * with a suffix that iconv does not know (ISO-8859-8-I, IBM424_rtl, IBM420_ltr); when iconv refuses such a
 * name, it is tried again without the suffix.
 */
#include <jni.h>
#include <iconv.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL Java_com_landadex_subtitleconverter_ConvertJNI_Convert(
        JNIEnv *env, jobject thiz, jstring encFrom, jstring encTo, jbyteArray input, jint inLen)
{
    const char *from = (*env)->GetStringUTFChars(env, encFrom, NULL);
    const char *to = (*env)->GetStringUTFChars(env, encTo, NULL);
    iconv_t cd = iconv_open(to, from);
    size_t len = strlen(from), cut = 0;
    if (len > 2 && !strcmp(from + len - 2, "-I"))
        cut = 2;
    else if (len > 4 && (!strcmp(from + len - 4, "_rtl") || !strcmp(from + len - 4, "_ltr")))
        cut = 4;
    if (cd == (iconv_t) -1 && cut > 0) {
        char *bare = strndup(from, len - cut);
        cd = iconv_open(to, bare);
        free(bare);
    }
    (*env)->ReleaseStringUTFChars(env, encFrom, from);
    (*env)->ReleaseStringUTFChars(env, encTo, to);
    if (cd == (iconv_t) -1) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "iconv_open: unsupported charset");
        return NULL;
    }

    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    size_t cap = (size_t) inLen * 4 + 16, used = 0;
    char *out = malloc(cap);
    char *src = (char *) in;
    size_t left = (size_t) inLen;
    int flush = 0; /* after the input, one call that writes out the final shift state */
    while (out != NULL) {
        char *dst = out + used;
        size_t room = cap - used;
        size_t r = flush ? iconv(cd, NULL, NULL, &dst, &room) : iconv(cd, &src, &left, &dst, &room);
        used = dst - out;
        if (r == (size_t) -1 && errno == E2BIG) {
            char *grown = realloc(out, cap *= 2);
            if (grown == NULL) free(out);
            out = grown;
        } else if (r == (size_t) -1 && errno == EILSEQ) {
            src++;
            left--;
        } else if (flush) {
            break;
        } else {
            flush = 1; /* all converted, or EINVAL: an incomplete sequence at the end */
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    iconv_close(cd);

    if (out == NULL) used = 0;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) used);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (jbyte *) out);
        free(out);
    }
    return result;
}
