/*
 * Generates MyBatis-Plus entity, mapper, mapper XML, service and controller sources from database
 * tables with FreeMarker templates, driven by a properties file on the classpath. start first
 * loads every setting from that file into instance fields, then execute hands them to
 * FastAutoGenerator through three builder callbacks for global, package and strategy settings.
 * Those fields are the only state shared between loading and generation, so the callbacks must run
 * after loading. The protected callbacks let a subclass change one area of configuration.
 */
package com.zaldera.component.tool.mp.generator;

import com.baomidou.mybatisplus.generator.FastAutoGenerator;
import com.baomidou.mybatisplus.generator.config.GlobalConfig;
import com.baomidou.mybatisplus.generator.config.OutputFile;
import com.baomidou.mybatisplus.generator.config.PackageConfig;
import com.baomidou.mybatisplus.generator.config.StrategyConfig;
import com.baomidou.mybatisplus.generator.config.builder.Controller;
import com.baomidou.mybatisplus.generator.config.builder.Entity;
import com.baomidou.mybatisplus.generator.config.builder.Mapper;
import com.baomidou.mybatisplus.generator.config.builder.Service;
import com.baomidou.mybatisplus.generator.config.rules.DateType;
import com.baomidou.mybatisplus.generator.config.rules.NamingStrategy;
import com.baomidou.mybatisplus.generator.engine.FreemarkerTemplateEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;

import org.springframework.util.StringUtils;

/**
 * 通用 代码生成器
 *
 * <code>
 * <pre>
 * @Slf4j
 * public class TempMpGenerator {
 *   public static void main (String[] args){
 *     String configPath = "temp.properties";
 *     CommonCodeGenerator generator = new CommonCodeGenerator();
 *     try {
 *       generator.start(configPath);
 *     } catch (IOException e) {
 *       log.error("代码生成失败", e);
 *     }
 *   }
 * }
 * </pre>
 * </code>
 */
public class CommonCodeGenerator {
    /**
     * Fallback connection settings, used only when the properties file lacks sql.url, sql.username
     * or sql.password.
     */
    private static final String SQL_URL = "jdbc:mysql://127.0.0.1:3306/mybatisplus?useUnicode=true&characterEncoding=UTF-8&useSSL=false";
    private static final String SQL_USERNAME = "root";
    private static final String SQL_PASSWORD = "root";
    private String sqlUrl;
    private String sqlUsername;
    private String sqlPassword;
    /**
     * All fields below are filled by loadProperties and stay null until it runs.
     */
    private String sqlModule;
    // strategy
    private String strategyTableArray;
    private String strategyTablePrefix;
    private String strategyTableSuffix;
    // package
    private String packagePath;
    private String projectPath;
    private String xmlPath;
    private String projectAuthor;
    // other
    private String enableSwagger;
    private String strategySuperEntityClass;
    private String strategySuperServiceClass;
    private String strategySuperControllerClass;
    private String strategySuperEntityColumns;

    /**
     * Loading must come first, because the builder callbacks run inside execute and read the
     * fields that loadProperties sets.
     */
    public void start(String configFileName) throws IOException {
        loadProperties(configFileName);
        execute();
    }

    private void execute() {
        FastAutoGenerator.create(sqlUrl, sqlUsername, sqlPassword)
                .globalConfig(this::setGlobalConfigBuilder)
                .packageConfig(this::setPackageConfigBuilder)
                .strategyConfig(this::setStrategyConfigBuilder)
                .templateEngine(new FreemarkerTemplateEngine())
                .execute();
    }

    protected void setStrategyConfigBuilder(StrategyConfig.Builder builder) {
        // Each list is comma separated; an empty value, which is the default, splits into a
        // one-element array holding an empty string rather than an empty array.
        builder.addInclude(strategyTableArray.split(","));
        builder.addTablePrefix(strategyTablePrefix.split(","));
        builder.addTableSuffix(strategyTableSuffix.split(","));

        Entity.Builder entityBuilder = builder.entityBuilder();
        // With underline_to_camel naming, a table user_info maps to entity UserInfo, and %sEntity
        // then names the class UserInfoEntity; the super class is passed whether or not it was
        // configured.
        entityBuilder
                .naming(NamingStrategy.underline_to_camel) // 数据表映射实体命名策略：下划线转驼峰命
                .columnNaming(NamingStrategy.underline_to_camel) // 表字段映射实体属性命名规则
                .enableLombok() // 开启 lombok 模型
                .enableTableFieldAnnotation() // 开启生成实体时生成字段注解 @TableField
                .fileOverride() // 覆盖已生成文件
                .superClass(strategySuperEntityClass)
                .formatFileName("%sEntity");
        // Columns listed here belong to the entity super class, so generated entities leave them
        // out; without the key no columns are added.
        if (Objects.nonNull(strategySuperEntityColumns)) {
            entityBuilder.addSuperEntityColumns(strategySuperEntityColumns.split(",")); // 添加父类字段
        }

        Service.Builder serviceBuilder = builder.serviceBuilder();
        serviceBuilder.fileOverride()// 覆盖已生成文件
        ;
        serviceBuilder.formatServiceFileName("%sService")
                .formatServiceImplFileName("%sServiceImpl")
                .fileOverride();// 覆盖已生成文件
        // Skipped when strategy.super.service.class is absent, leaving the builder's own super
        // class setting in place.
        if (Objects.nonNull(strategySuperServiceClass)) {
            serviceBuilder
                    .superServiceClass(strategySuperServiceClass);
        }

        Controller.Builder controllerBuilder = builder.controllerBuilder();
        controllerBuilder.fileOverride()// 覆盖已生成文件
                .enableRestStyle()// 开启生成@RestController 控制器
        ;
        // Same rule as the service: only a configured controller base class is applied.
        if (Objects.nonNull(strategySuperControllerClass)) {
            controllerBuilder
                    .superClass(strategySuperControllerClass);
        }

        // Mapper interface and XML share the %sMapper pattern, so table user_info yields
        // UserInfoMapper for both; the XML also gets a base result map and a base column list.
        Mapper.Builder mapperBuilder = builder.mapperBuilder();
        mapperBuilder.fileOverride()// 覆盖已生成文件
                .enableBaseResultMap()
                .enableBaseColumnList()
                .formatXmlFileName("%sMapper")
                .formatMapperFileName("%sMapper");
    }

    /**
     * Java sources go under projectPath, while mapper XML is routed to the separate directory
     * computed by getXmlPath.
     */
    protected void setPackageConfigBuilder(PackageConfig.Builder builder) {
        builder.parent(packagePath)
                .moduleName(sqlModule)
                .pathInfo(Collections.singletonMap(OutputFile.xml, getXmlPath()));
    }

    protected void setGlobalConfigBuilder(GlobalConfig.Builder builder) {
        // 全局配置
        builder.author(projectAuthor);
        // 使用 java.util.Date 时间类型
        builder.dateType(DateType.ONLY_DATE);
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
        // such as "yes", leaves Swagger off.
        if (Boolean.parseBoolean(enableSwagger)) {
            builder.enableSwagger();
        }
        builder.outputDir(projectPath);
    }

    /**
     * Builds the XML directory from xmlPath, or from projectPath when xmlPath is empty, then adds
     * a module subfolder. With the default xmlPath "/tmp/" and module "sys" it returns
     * "/tmp//mapper/sys". The projectPath branch is reached only if sys.project.xml.path is set to
     * an empty value, since its default is not empty.
     */
    private String getXmlPath() {
        String path;
        if (!StringUtils.isEmpty(xmlPath)) {
            path = xmlPath + "/mapper";
        } else {
            path = projectPath + "/mapper";
        }
        if (!StringUtils.isEmpty(sqlModule)) {
            path += "/" + sqlModule;
        }
        return path;
    }

    /**
     * The file is looked up on the classpath through the class loader, not on the filesystem, so a
     * name like "temp.properties" must sit in the resources; a missing one is a FileNotFoundException.
     */
    private void loadProperties(String configFileName) throws IOException {
        Properties props = new Properties();
        // The try-with-resources closes the stream after loading; a null stream means the resource
        // was not found.
        try (InputStream inputStream = CommonCodeGenerator.class.getClassLoader().getResourceAsStream(configFileName)) {
            if (Objects.isNull(inputStream)) {
                throw new FileNotFoundException(configFileName);
            }
            props.load(inputStream);
        }
        sqlUrl = props.getProperty("sql.url", CommonCodeGenerator.SQL_URL);
        sqlUsername = props.getProperty("sql.username", CommonCodeGenerator.SQL_USERNAME);
        sqlPassword = props.getProperty("sql.password", CommonCodeGenerator.SQL_PASSWORD);

        // sql
        sqlModule = props.getProperty("sql.module", "");

        // strategy
        strategyTablePrefix = props.getProperty("sql.table.prefix", "");
        strategyTableSuffix = props.getProperty("sql.table.suffix", "");
        strategyTableArray = props.getProperty("sql.table.array", "");

        // package
        packagePath = props.getProperty("package.path", "com.zaldera");
        projectPath = props.getProperty("sys.project.path", "/tmp/");
        xmlPath = props.getProperty("sys.project.xml.path", "/tmp/");
        projectAuthor = props.getProperty("sys.project.author", "developer");

        // other
        enableSwagger = props.getProperty("sys.enableSwagger", "false");
        // These four default to null, which skips the optional super column, service and
        // controller branches in setStrategyConfigBuilder.
        strategySuperEntityClass = props.getProperty("strategy.super.entity.class", null);
        strategySuperEntityColumns = props.getProperty("strategy.super.entity.columns", null);
        strategySuperServiceClass = props.getProperty("strategy.super.service.class", null);
        strategySuperControllerClass = props.getProperty("strategy.super.controller.class", null);
    }
}
