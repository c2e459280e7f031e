/*
 * Finds i18n property files on the classpath and registers each distinct bundle basename with a
 * reloadable message source. Language codes, directory, location pattern and search pattern come
 * from environment properties, with defaults. Each file name is cut at its first dot, stripped of
 * language codes and a trailing underscore, then formatted into a location. Locale variants of one
 * bundle therefore collapse to a single basename.
 */
package com.lc.ibps.cloud.util;

import cn.hutool.core.io.IORuntimeException;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.time.DurationUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MessageSourceUtil {
    private static Logger logger = LoggerFactory.getLogger(MessageSourceUtil.class);

    public static void addBeannames(ReloadableResourceBundleMessageSource source) {
        LocalDateTime now = LocalDateTime.now();
        String messageString = EnvUtil.getProperty("com.lc.messages.langs", "zh_CN,en_US");
        // Split on commas without trimming, so a space after a comma in the property becomes part
        // of that language code.
        Set<String> messageSet = new HashSet<>(Arrays.asList(messageString.split(",")));
        String i18nDir = EnvUtil.getProperty("com.lc.messages.dir", "i18n");
        String i18nBeannameFmt = EnvUtil.getProperty("com.lc.messages.beanname.fmt", "classpath:%s/%s");
        String i18nBeannameRule = EnvUtil.getProperty("com.lc.messages.beanname.rule", "classpath*:%s/*.properties");
        Resource[] resources = null;
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            String pathRuleAll = String.format(i18nBeannameRule, i18nDir);
            resources = resolver.getResources(pathRuleAll);
        } catch (IOException e) {
            // Resolution failure is rethrown unchecked, so the caller gets no partial
            // registration.
            throw new IORuntimeException(e);
        }
        Set<String> sourceSet = new HashSet<>();
        if (BeanUtils.isNotEmpty(resources)) {
            for (Resource resource : resources) {
                loadMessageNames(source, messageSet, i18nDir, i18nBeannameFmt, sourceSet, resource);
            }
        }

        if (logger.isDebugEnabled()) {
            // Timing is formatted only when debug logging is on.
            String str = DurationUtil.createStr(now);
            logger.debug("Finished(cost={}) of load {} message sources.", str, sourceSet.size());
            logger.debug("Finished of load {} message source.", sourceSet);
        }
    }

    private static void loadMessageNames(ReloadableResourceBundleMessageSource source, Set<String> messageSet, String i18nDir, String i18nBeannameFmt, Set<String> sourceSet, Resource resource) {
        // 获取文件名称（到 .）
        if (Objects.isNull(resource)) {
            return;
        }
        String name = resource.getFilename();
        if (Objects.isNull(name)) {
            return;
        }
        // Keeps only the text before the first dot: "messages_zh_CN.properties" becomes
        // "messages_zh_CN".
        name = name.split("\\.")[0];
        // 生成 beanname
        name = createBeanname(messageSet, i18nBeannameFmt, i18nDir, name);
        // Many locale files map to one basename, and the same file can appear in several classpath
        // roots, so each basename is added only once.
        if (sourceSet.contains(name)) {
            return;
        }

        // 添加 source
        sourceSet.add(name);
        source.addBasenames(name);
        if (logger.isDebugEnabled()) {
            logger.debug("Add message source {}", name);
        }
    }

    private static String createBeanname(Set<String> messageSet, String i18nBeannameFmt, String i18nDir, String name) {
        // 去除掉 语言 部分
        for (String lang : messageSet) {
            // replaceAll treats the code as a regex and removes every occurrence anywhere in the
            // name: "messages_zh_CN" becomes "messages_".
            name = name.replaceAll(lang, "");
        }
        // Strips just one trailing underscore: "messages_" becomes "messages", which formats to
        // "classpath:i18n/messages" with the defaults.
        if (name.endsWith("_")) {
            name = name.substring(0, name.length() - 1);
        }
        // 按格式生成，默认为 classpath:{dir}/{name}
        return String.format(i18nBeannameFmt, i18nDir, name);
    }
}
