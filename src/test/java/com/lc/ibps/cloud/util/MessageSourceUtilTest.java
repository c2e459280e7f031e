/*
 * Checks that the message source helper adds one base name for the i18n/messages family and
 * resolves lb.greeting in English and in Chinese. It also checks that pointing the helper at a
 * folder with no message files adds no base names.
 */
package com.lc.ibps.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class MessageSourceUtilTest {

    @Test
    public void registersOneBaseNamePerFamily() {
        ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
        MessageSourceUtil.addBeannames(source);
        // The expected single entry shows that the locale files of one family share one base name.
        assertEquals(Collections.singleton("classpath:i18n/messages"), source.getBasenameSet());
        assertEquals("Hello from the balancer", source.getMessage("lb.greeting", null, Locale.US));
        // The expected Chinese text is written as Unicode escapes.
        assertEquals("\u6765\u81ea\u8d1f\u8f7d\u5747\u8861\u7684\u95ee\u5019",
                source.getMessage("lb.greeting", null, Locale.CHINA));
    }

    @Test
    public void folderWithoutFilesRegistersNothing() {
        // The folder is set as a JVM system property, and the finally block clears it so that
        // later tests see the default folder.
        System.setProperty("com.lc.messages.dir", "i18n-none");
        try {
            ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
            MessageSourceUtil.addBeannames(source);
            assertTrue(source.getBasenameSet().isEmpty());
        } finally {
            System.clearProperty("com.lc.messages.dir");
        }
    }
}
