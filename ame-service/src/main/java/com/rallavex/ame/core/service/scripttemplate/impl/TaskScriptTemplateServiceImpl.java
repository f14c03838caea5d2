/*
 * Turns a task's logged SQL script into stored templates, where literal constants are replaced by
 * numbered placeholders, and keeps three tables in step: one template row per task and platform,
 * one row per distinct statement, and one row per placeholder. extractTemplate passes a single
 * TemplateExtractContext through three steps in a fixed order: build the context (validate, load
 * the task script, pick the grammar, load or create the template), extract statement models from
 * the log text, then diff the stored statement fingerprints against the new ones and write the
 * changes. A task retry is requested only when that diff reports a template change. The public
 * extractSqlTemplate(String, ...) overload parses one statement and uses none of the injected
 * mappers.
 */
package com.rallavex.ame.core.service.scripttemplate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateVariableDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateVariableDOExample;
import com.rallavex.ame.common.dao.mapper.TaskScriptTemplateDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptTemplateSqlDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptTemplateVariableDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.SqlPreprocessUtil;
import com.rallavex.ame.common.util.utils.TextDiffUtils;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;
import com.rallavex.ame.core.service.scripttemplate.TaskRetryService;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllService;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptTemplateService;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateExtractContext;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateSqlModel;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariable;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableContext;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableTypeEnum;
import com.rallavex.ame.core.service.scripttemplate.predict.VariablePredictUtils;
import com.rallavex.ame.core.service.scripttemplate.visitor.PgTemplateConstantVisitor;
import com.rallavex.ame.core.service.scripttemplate.visitor.TemplateExpressionVisitor;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.common.spliter.SplitSqlUtil;
import com.rallavex.bigmeta.parse.AstUtils;
import com.rallavex.bigmeta.parse.ast.NodePosition;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.ast.select.AllColumns;
import com.rallavex.bigmeta.parse.ast.select.BaseSelectItem;
import com.rallavex.bigmeta.parse.ast.select.Select;
import com.rallavex.bigmeta.parse.ast.select.SingleColumn;
import com.rallavex.bigmeta.parse.ast.select.UdtfColumn;
import com.rallavex.bigmeta.parse.ast.selectClause.BaseSelectClause;
import com.rallavex.bigmeta.parse.ast.selectClause.GroupBy;
import com.rallavex.bigmeta.parse.ast.selectClause.Having;
import com.rallavex.bigmeta.parse.ast.selectClause.JoinOn;
import com.rallavex.bigmeta.parse.ast.selectClause.OrderBy;
import com.rallavex.bigmeta.parse.ast.selectClause.Where;
import com.rallavex.bigmeta.parse.build.context.BaseParserContext;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlParserType;
import com.rallavex.bigmeta.parse.enums.SqlType;
import com.rallavex.bigmeta.parse.exception.MissingMetadataException;
import com.rallavex.bigmeta.parse.exception.UnSupportSchemaException;
import com.rallavex.bigmeta.parse.exception.UnSupportScopeException;
import com.rallavex.bigmeta.parse.meta.DefaultMetaFetcher;
import com.rallavex.bigmeta.parse.meta.IMetaFetcher;
import com.rallavex.bigmeta.parse.model.ParserOptions;
import com.github.difflib.text.DiffRow;
import com.google.common.base.Preconditions;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance-level state besides the injected collaborators is the shared
 * templateExpressionVisitor; all per-call data travels in the TemplateExtractContext.
 */
@Component
public class TaskScriptTemplateServiceImpl implements TaskScriptTemplateService {
    /**
     * The logger is obtained for the interface class, so messages from this implementation are
     * logged under the interface's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskScriptTemplateService.class);

    /**
     * Supplies the task's current script record, whose datasource type, names and version drive
     * each extraction.
     */
    @Resource
    private TaskScriptAllService taskScriptAllService;
    /**
     * Mappers for the template, template-statement and template-variable tables that this class
     * reads and writes.
     */
    @Resource
    private TaskScriptTemplateDOMapper taskScriptTemplateDOMapper;
    @Resource
    private TaskScriptTemplateSqlDOMapper taskScriptTemplateSqlDOMapper;
    @Resource
    private TaskScriptTemplateVariableDOMapper taskScriptTemplateVariableDOMapper;
    /**
     * Called after a template change; its failures are caught in retryTask.
     */
    @Resource
    private TaskRetryService taskRetryService;

    /**
     * Looks up the template row by task id and platform; returns null when none exists.
     */
    @Override
    public TaskScriptTemplateDO getTaskScriptTemplate(String taskId, String taskPlatform) {
        TaskScriptTemplateDOExample example = new TaskScriptTemplateDOExample();
        TaskScriptTemplateDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskIdEqualTo(taskId);
        criteria.andTaskPlatformEqualTo(taskPlatform);
        List<TaskScriptTemplateDO> taskScriptTemplateDOS = taskScriptTemplateDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskScriptTemplateDOS)) {
            return null;
        }
        // When several rows match, only the first one returned by the mapper is used.
        return taskScriptTemplateDOS.get(0);
    }

    /**
     * Returns null both when the task has no template row and when the template has no statement
     * rows.
     */
    @Override
    public List<TaskScriptTemplateSqlDO> getTemplateScriptSqls(String taskId, String taskPlatform) {
        TaskScriptTemplateDO taskScriptTemplateDO = getTaskScriptTemplate(taskId, taskPlatform);
        if (Objects.isNull(taskScriptTemplateDO)) {
            return null;
        }
        return getTaskScriptTemplateSqls(taskScriptTemplateDO.getId());
    }

    /**
     * Inserts only the non-null fields; buildTemplateExtractContext later reads getId() from the
     * same object.
     */
    private void createTaskScriptTemplate(TaskScriptTemplateDO taskScriptTemplateDO) {
        taskScriptTemplateDOMapper.insertSelective(taskScriptTemplateDO);
    }

    /**
     * Loads a template's statement rows ordered by sqlIndex, or null when it has none, so callers
     * must check for null before iterating.
     */
    private List<TaskScriptTemplateSqlDO> getTaskScriptTemplateSqls(Long templateId) {
        TaskScriptTemplateSqlDOExample example = new TaskScriptTemplateSqlDOExample();
        TaskScriptTemplateSqlDOExample.Criteria criteria = example.createCriteria();
        criteria.andTemplateIdEqualTo(templateId);
        List<TaskScriptTemplateSqlDO> taskScriptTemplateSqlDOS =
            taskScriptTemplateSqlDOMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(taskScriptTemplateSqlDOS)) {
            return null;
        }
        // The ascending sqlIndex order gives mergeTemplate the old fingerprint sequence in script
        // order, which the diff compares against the new order.
        return taskScriptTemplateSqlDOS.stream().sorted(Comparator.comparing(TaskScriptTemplateSqlDO::getSqlIndex))
            .collect(Collectors.toList());
    }

    @Override
    public void extractTemplate(TaskLogDeltaDO taskLogDeltaDO) {
        // The context must be built first: it carries the task script, the grammar type and the
        // existing statement rows that the next two steps read.
        TemplateExtractContext templateExtractContext = buildTemplateExtractContext(taskLogDeltaDO);
        extractSqlTemplate(templateExtractContext);
        refreshTemplate(templateExtractContext);
        // Set by refreshTemplate from mergeTemplate's result; true when a statement was inserted,
        // or an existing statement gained a variable or changed a variable's predicted type.
        if (templateExtractContext.getIsTemplateChange()) {
            retryTask(taskLogDeltaDO.getTaskId(), taskLogDeltaDO.getTaskPlatform());
        }
    }

    /**
     * Any Throwable from the retry is logged and swallowed, so a failed retry never undoes or
     * fails the template writes already made.
     */
    private void retryTask(String taskId, String taskPlatform) {
        try {
            taskRetryService.retryTask(taskId, taskPlatform);
        } catch (Throwable e) {
            LoggerUtil.warn(LOGGER, "extract template change, task retry process error, taskId:{}", taskId);
        }
    }

    /**
     * Splits the log content into statements, extracts a model per statement, drops unsupported
     * ones and folds statements with the same fingerprint into the first occurrence. For example,
     * with statements A, B (unsupported), A2 (same template as A) and C: A gets index 0, B is
     * skipped and i stays 0, A2's values merge into A, and C gets index 1.
     */
    private void extractSqlTemplate(TemplateExtractContext templateExtractContext) {
        String content = templateExtractContext.getTaskLogDeltaDO().getContent();
        SqlGrammarTypeEnum sqlGrammarTypeEnum = templateExtractContext.getSqlGrammarTypeEnum();
        TaskScriptAllDO taskScriptAllDO = templateExtractContext.getTaskScriptAllDO();
        // Comments are removed with the task's dialect before the text is split into statements.
        String result = SplitSqlUtil.trimComment(content, sqlGrammarTypeEnum.getSqlDialect());
        List<String> sqls = SplitSqlUtil.splitStatement(result, sqlGrammarTypeEnum.getSqlDialect());
        List<TemplateSqlModel> templateSqlModels = new ArrayList<>();
        // sql指纹 -> templateSqlModel
        Map<String, TemplateSqlModel> templateSqlModelMap = new HashMap<>();
        // Counts only kept, distinct templates, so indexes stay contiguous even when statements
        // are skipped or merged.
        int i = 0;
        for (String sql : sqls) {
            TemplateSqlModel templateSqlModel = extractSqlTemplate(sql, i, sqlGrammarTypeEnum,
                    taskScriptAllDO.getDatasourceName(), taskScriptAllDO.getDatabaseName(),
                    taskScriptAllDO.getSchemaName());
            // Unsupported statements never reach mergeTemplate, so they are not stored or diffed.
            if (SqlType.UN_SUPPORTED_TYPE.equals(templateSqlModel.getSqlType())) {
                continue;
            }
            // The fingerprint is taken from the placeholder text, so statements that differ only
            // in their constants share one.
            TemplateSqlModel preTemplateSqlModel = templateSqlModelMap.get(templateSqlModel.getTemplateFingerprint());
            if (Objects.nonNull(preTemplateSqlModel)) {
                // 已经抽取过的，只需要变更入参变量即可
                mergeTemplateSqlModel(preTemplateSqlModel, templateSqlModel);
                continue;
            }
            // The model's index is its position among the distinct templates, not among the raw
            // statements.
            templateSqlModel.setIndex(i);
            templateSqlModels.add(templateSqlModel);
            templateSqlModelMap.put(templateSqlModel.getTemplateFingerprint(), templateSqlModel);
            i++;
        }
        templateExtractContext.setTemplateSqlModels(templateSqlModels);
    }

    /**
     * Adds the values of a repeated statement's variables to the first occurrence's matching
     * variables, matched by getUk. Current variables with no match are not added, and values
     * already present are not repeated: a previous variable with values ['a'] and a current one
     * with ['a','b'] ends with ['a','b'], changed in place.
     */
    private void mergeTemplateSqlModel(TemplateSqlModel preTemplateSqlModel, TemplateSqlModel curTemplateSqlModel) {
        List<TemplateVariable> curTemplateVariables = curTemplateSqlModel.getTemplateVariables();
        if (CollectionUtils.isEmpty(curTemplateVariables)) {
            return;
        }
        List<TemplateVariable> preTemplateVariables = preTemplateSqlModel.getTemplateVariables();
        // When the first occurrence had no variables, the current list is adopted as a whole.
        if (CollectionUtils.isEmpty(preTemplateVariables)) {
            preTemplateSqlModel.setTemplateVariables(curTemplateVariables);
            return;
        }
        Map<String, TemplateVariable> preTemplateVariableMap = preTemplateVariables.stream()
                .collect(Collectors.toMap(TemplateVariable::getUk, Function.identity(), (k1, k2) -> k1));
        curTemplateVariables.forEach(curTemplateVariable -> {
            TemplateVariable preTemplateVariable = preTemplateVariableMap.get(curTemplateVariable.getUk());
            if (Objects.nonNull(preTemplateVariable)) {
                List<String> preValues = preTemplateVariable.getVarValue();
                curTemplateVariable.getVarValue().forEach(curValue -> {
                    if (!preValues.contains(curValue)) {
                        preValues.add(curValue);
                    }
                });
            }
        });
    }

    /**
     * Validates the log record, loads the task's script record and grammar type, and either loads
     * the existing template with its statement rows or creates and inserts a new template row.
     * Every failed check throws from Guava Preconditions before anything is written.
     */
    private TemplateExtractContext buildTemplateExtractContext(TaskLogDeltaDO taskLogDeltaDO) {
        Preconditions.checkNotNull(taskLogDeltaDO, "taskLogDeltaDO is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskLogDeltaDO.getTaskId()), "taskId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskLogDeltaDO.getTaskPlatform()), "taskPlatform is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskLogDeltaDO.getTaskPlatform()), "taskPlatform is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskLogDeltaDO.getContent()), "script content is null");
        TemplateExtractContext templateExtractContext = new TemplateExtractContext();
        templateExtractContext.setTaskLogDeltaDO(taskLogDeltaDO);
        TaskScriptAllDO taskScriptAllDO = taskScriptAllService.getByTaskId(taskLogDeltaDO.getTaskId(),
                taskLogDeltaDO.getTaskPlatform());
        Preconditions.checkNotNull(taskScriptAllDO, "taskScriptAllDO is null");
        templateExtractContext.setTaskScriptAllDO(taskScriptAllDO);
        // The datasource type must map to a known grammar; otherwise the check below throws with
        // the unsupported type in the message.
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(taskScriptAllDO.getDatasourceType());
        Preconditions.checkNotNull(sqlGrammarTypeEnum, "SqlGrammarType not support, "
                + taskScriptAllDO.getDatasourceType());
        templateExtractContext.setSqlGrammarTypeEnum(sqlGrammarTypeEnum);
        TaskScriptTemplateDO taskScriptTemplateDO = getTaskScriptTemplate(taskLogDeltaDO.getTaskId(),
                taskLogDeltaDO.getTaskPlatform());
        // An existing template may have no statement rows, in which case the context holds null
        // and mergeTemplate treats every new statement as an insert.
        if (Objects.nonNull(taskScriptTemplateDO)) {
            List<TaskScriptTemplateSqlDO> taskScriptTemplateSqlDOS =
                    getTaskScriptTemplateSqls(taskScriptTemplateDO.getId());
            templateExtractContext.setTaskScriptTemplateSqlDOS(taskScriptTemplateSqlDOS);
        } else {
            // A new template takes its task version from the current script, so the version
            // comparison below is false for it.
            taskScriptTemplateDO = buildTaskScriptTemplateDO(taskScriptAllDO, taskLogDeltaDO);
            createTaskScriptTemplate(taskScriptTemplateDO);
        }
        templateExtractContext.setTaskScriptTemplateDO(taskScriptTemplateDO);
        // The script version must be non-null because equals is called on it; a differing stored
        // version means the script was edited since the template was last built.
        Boolean taskVersionChange = !taskScriptAllDO.getVersion().equals(taskScriptTemplateDO.getTaskVersion());
        templateExtractContext.setTaskVersionChange(taskVersionChange);
        return templateExtractContext;
    }

    /**
     * On a version change, deletes every stored statement and variable row and records the new
     * version before merging; mergeTemplate then rebuilds the template from the new statements
     * only.
     */
    private void refreshTemplate(TemplateExtractContext templateExtractContext) {
        TaskScriptTemplateDO taskScriptTemplateDO = templateExtractContext.getTaskScriptTemplateDO();
        Boolean taskVersionChange = templateExtractContext.getTaskVersionChange();
        List<TaskScriptTemplateSqlDO> oldTaskScriptTemplateSqls = templateExtractContext.getTaskScriptTemplateSqlDOS();
        List<TemplateSqlModel> templateSqlModels = templateExtractContext.getTemplateSqlModels();
        if (taskVersionChange) {
            if (CollectionUtils.isNotEmpty(oldTaskScriptTemplateSqls)) {
                deleteHistoryData(taskScriptTemplateDO, oldTaskScriptTemplateSqls);
                // Clearing the list makes mergeTemplate see no old fingerprints, so every new
                // statement becomes an INSERT instead of an update of a deleted row.
                oldTaskScriptTemplateSqls = null;
            }
            // The stored version is updated even when there were no old statement rows to delete.
            updateTemplateTaskVersion(taskScriptTemplateDO.getId(), templateExtractContext.getTaskScriptAllDO().getVersion());
        }
        Boolean isTemplateChange = mergeTemplate(taskScriptTemplateDO, oldTaskScriptTemplateSqls, templateSqlModels);
        templateExtractContext.setIsTemplateChange(isTemplateChange);
    }

    /**
     * Diffs the stored fingerprint sequence against the new one and writes each row: EQUAL rows
     * are updated in place, INSERT rows are created, and DELETE rows stay stored but are
     * re-indexed. curIndex renumbers rows in diff order; if the rows come back as A EQUAL, B
     * DELETE, C EQUAL, D INSERT, they get indexes 0, 1, 2 and 3.
     */
    private Boolean mergeTemplate(TaskScriptTemplateDO taskScriptTemplateDO,
            List<TaskScriptTemplateSqlDO> oldTaskScriptTemplateSqls, List<TemplateSqlModel> templateSqlModels) {
        List<String> oldFingerprintList = new ArrayList<>();
        Map<String, TaskScriptTemplateSqlDO> oldTaskScriptTemplateSqlMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(oldTaskScriptTemplateSqls)) {
            for (TaskScriptTemplateSqlDO taskScriptTemplateSqlDO : oldTaskScriptTemplateSqls) {
                oldFingerprintList.add(taskScriptTemplateSqlDO.getTemplateSqlFingerprint());
                // If two stored rows share a fingerprint, the later one replaces the earlier in
                // this map.
                oldTaskScriptTemplateSqlMap.put(taskScriptTemplateSqlDO.getTemplateSqlFingerprint(), taskScriptTemplateSqlDO);
            }
        }
        List<String> newFingerprintList = new ArrayList<>();
        Map<String, TemplateSqlModel> newTemplateSqlModelMap = new HashMap<>();
        for (TemplateSqlModel templateSqlModel : templateSqlModels) {
            newFingerprintList.add(templateSqlModel.getTemplateFingerprint());
            newTemplateSqlModelMap.put(templateSqlModel.getTemplateFingerprint(), templateSqlModel);
        }
        // The maps are read with each diff row's line text, so a row is found only when that text
        // is exactly its fingerprint.
        List<DiffRow> diffRows = TextDiffUtils.diff(oldFingerprintList, newFingerprintList);
        int curIndex = 0;
        boolean isTemplateChange = false;
        for (DiffRow diff : diffRows) {
            DiffRow.Tag tag = diff.getTag();
            TaskScriptTemplateSqlDO oldTemplateSqlDO = oldTaskScriptTemplateSqlMap.get(diff.getOldLine());
            TemplateSqlModel newTemplateSqlModel = newTemplateSqlModelMap.get(diff.getNewLine());
            switch (tag) {
                case EQUAL:
                    // Merges the new variable values into the stored row and rewrites its output
                    // SQL at the current position; only a new variable or a changed predicted type
                    // counts as a change.
                    boolean isOutputSqlChange = mergeTemplateSql(oldTemplateSqlDO, newTemplateSqlModel, curIndex);
                    curIndex++;
                    if (isOutputSqlChange) {
                        isTemplateChange = true;
                    }
                    break;
                case INSERT:
                    // 增加 新增sql
                    newTemplateSqlModel.setIndex(curIndex);
                    curIndex++;
                    createTaskScriptTemplateSqlDO(taskScriptTemplateDO, newTemplateSqlModel);
                    isTemplateChange = true;
                    break;
                case DELETE:
                    // The old statement is kept; its row is written only when its position has
                    // moved, which avoids an update for rows already in place.
                    if (curIndex != oldTemplateSqlDO.getSqlIndex()) {
                        TaskScriptTemplateSqlDO updateDO = new TaskScriptTemplateSqlDO();
                        updateDO.setId(oldTemplateSqlDO.getId());
                        updateDO.setSqlIndex(curIndex);
                        updateDO.setGmtUpdate(new Date());
                        taskScriptTemplateSqlDOMapper.updateByPrimaryKeySelective(updateDO);
                    }
                    curIndex++;
                    break;
                default:
            }
        }
        return isTemplateChange;
    }

    /**
     * Moves a statement down by one position by incrementing its sqlIndex and persisting every
     * non-null field of the passed object.
     */
    private void updateSqlIndexByFingerPrint(TaskScriptTemplateSqlDO taskScriptTemplateSqlDO) {
        Integer curSqlIndex = taskScriptTemplateSqlDO.getSqlIndex();
        taskScriptTemplateSqlDO.setSqlIndex(curSqlIndex + 1);
        taskScriptTemplateSqlDOMapper.updateByPrimaryKeySelective(taskScriptTemplateSqlDO);
    }

    /**
     * The update object carries only the id, version and update time, so the selective update
     * leaves every other column unchanged.
     */
    private void updateTemplateTaskVersion(Long id, Long version) {
        TaskScriptTemplateDO updateDo = new TaskScriptTemplateDO();
        updateDo.setId(id);
        updateDo.setTaskVersion(version);
        updateDo.setGmtUpdate(new Date());
        taskScriptTemplateDOMapper.updateByPrimaryKeySelective(updateDo);
    }

    /**
     * Deletes all statement rows of the template and then the variables of the previously loaded
     * statement ids. The caller passes only a non-empty list, so the IN condition always has at
     * least one id.
     */
    private void deleteHistoryData(TaskScriptTemplateDO taskScriptTemplateDO,
                                   List<TaskScriptTemplateSqlDO> oldTaskScriptTemplateSqls) {
        TaskScriptTemplateSqlDOExample deleteSqlExample = new TaskScriptTemplateSqlDOExample();
        TaskScriptTemplateSqlDOExample.Criteria sqlCriteria = deleteSqlExample.createCriteria();
        sqlCriteria.andTemplateIdEqualTo(taskScriptTemplateDO.getId());
        taskScriptTemplateSqlDOMapper.deleteByExample(deleteSqlExample);
        TaskScriptTemplateVariableDOExample deleteVarExample = new TaskScriptTemplateVariableDOExample();
        TaskScriptTemplateVariableDOExample.Criteria varCriteria = deleteVarExample.createCriteria();
        varCriteria.andTemplateSqlIdIn(oldTaskScriptTemplateSqls.stream().map(TaskScriptTemplateSqlDO::getId)
                .collect(Collectors.toList()));
        taskScriptTemplateVariableDOMapper.deleteByExample(deleteVarExample);
    }

    /**
     * Updates one stored statement from a freshly extracted model: each variable's values are
     * merged with its stored history, its type is predicted again, and the placeholders are
     * replaced to give the new output SQL. Returns true only when a variable is new or its
     * predicted type differs from the stored one.
     */
    private Boolean mergeTemplateSql(TaskScriptTemplateSqlDO taskScriptTemplateSqlDO,
                                     TemplateSqlModel templateSqlModel,
                                     int curIndex) {
        List<TemplateVariable> templateVariables = templateSqlModel.getTemplateVariables();
        List<TaskScriptTemplateVariableDO> taskScriptTemplateVariableDOS =
                getTemplateVariables(taskScriptTemplateSqlDO.getId());
        // Stored variables are keyed by varName, which holds the placeholder key written at
        // insert, so they line up with getVarKey; a duplicate name keeps the first row.
        Map<String, TaskScriptTemplateVariableDO> taskScriptTemplateVariableDOMap =
                taskScriptTemplateVariableDOS.stream().collect(
                        Collectors.toMap(TaskScriptTemplateVariableDO::getVarName, Function.identity(), (k1, k2) -> k1));
        // The grammar type is set on the loaded row and persisted by whichever update below runs.
        taskScriptTemplateSqlDO.setSqlGrammarType(templateSqlModel.getSqlGrammarTypeEnum().name());
        if (SqlType.UN_SUPPORTED_TYPE.equals(templateSqlModel.getSqlType())) {
            // For an unsupported statement, both SQL columns hold the raw statement and nothing
            // counts as a change.
            taskScriptTemplateSqlDO.setOutputSql(templateSqlModel.getOriginalSql());
            taskScriptTemplateSqlDO.setTemplateSql(templateSqlModel.getOriginalSql());
            taskScriptTemplateSqlDO.setGmtUpdate(new Date());
            taskScriptTemplateSqlDOMapper.updateByPrimaryKeySelective(taskScriptTemplateSqlDO);
            return false;
        }
        String templateSql = templateSqlModel.getTemplateSql();
        Map<String, String> replaceVariables = new HashMap<>();
        boolean isChanged = false;
        for (TemplateVariable templateVariable : templateVariables) {
            String currentVarKey = templateVariable.getVarKey();
            List<String> currentVarValues = templateVariable.getVarValue();
            TaskScriptTemplateVariableDO taskScriptTemplateVariableDO =
                    taskScriptTemplateVariableDOMap.get(currentVarKey);
            List<String> vars = new ArrayList<>();
            boolean isNewVar = true;
            if (Objects.nonNull(taskScriptTemplateVariableDO)) {
                isNewVar = false;
                // The stored JSON array of past values becomes the history that the prediction
                // below extends.
                vars = JSON.parseObject(taskScriptTemplateVariableDO.getVarValues(), new TypeReference<ArrayList<String>>() {
                });
            } else {
                isChanged = true;
            }
            // Mutates vars: for a non-date value the current values are appended, capped at 50.
            // For example, stored ['10'] plus current ['20'] gives ['10','20'] and DYNAMIC_VAR.
            TemplateVariableTypeEnum currentType = predictVariableTypeAndMergeVar(templateVariable.getVarValue(), vars);
            templateVariable.setPredictType(currentType);
            if (!isNewVar) {
                TemplateVariableTypeEnum preType =
                        TemplateVariableTypeEnum.getByCode(taskScriptTemplateVariableDO.getPredictedType());
                // A variable that flips between CONSTANT, DYNAMIC_VAR or a date type marks the
                // template as changed and so leads to a task retry.
                isChanged = isChanged || !currentType.equals(preType);
            }
            if (TemplateVariableTypeEnum.CONSTANT == currentType) {
                // A constant placeholder is replaced by the literal value itself, so the output
                // SQL keeps the original constant.
                replaceVariables.put(currentVarKey, currentVarValues.get(0));
            } else if (TemplateVariableTypeEnum.DYNAMIC_VAR == currentType) {
                // A dynamic placeholder carries the variable index, so two dynamic variables of
                // the same type stay distinct, as in '${<code>_2}'.
                replaceVariables.put(currentVarKey, "'${" + currentType.getCode() + "_" + templateVariable.getVarIndex() + "}'");
            } else {
                // Date-typed placeholders carry only the type code, so every variable of the same
                // date type renders the same placeholder.
                replaceVariables.put(currentVarKey, "'${" + currentType.getCode() + "}'");
            }
            // Persists the merged history for a known variable, or inserts a new variable row.
            updateTemplateVariable(taskScriptTemplateSqlDO, templateVariable, taskScriptTemplateVariableDO, vars);
        }
        String outputSql = templateSql;
        for (Map.Entry<String, String> entry : replaceVariables.entrySet()) {
            // Each key ends with }' and so matches only its own placeholder: '${1}' does not occur
            // inside '${10}'.
            outputSql = outputSql.replace(entry.getKey(), entry.getValue());
        }
        taskScriptTemplateSqlDO.setOutputSql(outputSql);
        // The stored position moves to the diff position chosen by mergeTemplate.
        taskScriptTemplateSqlDO.setSqlIndex(curIndex);
        taskScriptTemplateSqlDO.setGmtUpdate(new Date());
        taskScriptTemplateSqlDOMapper.updateByPrimaryKeySelective(taskScriptTemplateSqlDO);
        return isChanged;
    }

    /**
     * For a stored variable, writes the merged and capped values, the new predicted type and the
     * current index. A new variable is inserted with its own values from this log, not with vars.
     */
    private void updateTemplateVariable(TaskScriptTemplateSqlDO taskScriptTemplateSqlDO,
                                        TemplateVariable templateVariable,
                                        TaskScriptTemplateVariableDO taskScriptTemplateVariableDO, List<String> vars) {
        if (Objects.nonNull(taskScriptTemplateVariableDO)) {
            TaskScriptTemplateVariableDO updateVarDo = new TaskScriptTemplateVariableDO();
            updateVarDo.setId(taskScriptTemplateVariableDO.getId());
            updateVarDo.setVarValues(JSON.toJSONString(vars));
            updateVarDo.setPredictedType(templateVariable.getPredictType().getCode());
            updateVarDo.setGmtUpdate(new Date());
            updateVarDo.setVarIndex(templateVariable.getVarIndex());
            taskScriptTemplateVariableDOMapper.updateByPrimaryKeySelective(updateVarDo);
        } else {
            taskScriptTemplateVariableDO = buildTaskScriptTemplateVariableDO(
                    taskScriptTemplateSqlDO, templateVariable);
            taskScriptTemplateVariableDOMapper.insertSelective(taskScriptTemplateVariableDO);
        }
    }

    /**
     * Appends a value only if absent, then drops the oldest entry once the list exceeds 50: a
     * 50-entry list plus a new value briefly holds 51 and returns to 50. Only one entry is removed
     * per call.
     */
    private void addVarValuesToListAndCheckCnt(List<String> vars, String currentVarValue) {
        if (!vars.contains(currentVarValue)) {
            vars.add(currentVarValue);
        }
        if (vars.size() > 50) {
            vars.remove(0);
        }
    }

    /**
     * Builds and inserts a statement row for a new template, then inserts one variable row per
     * placeholder. Types are predicted from this log's values alone, so a variable that already
     * has two distinct values here starts as DYNAMIC_VAR.
     */
    private TaskScriptTemplateSqlDO createTaskScriptTemplateSqlDO(
            TaskScriptTemplateDO taskScriptTemplateDO, TemplateSqlModel templateSqlModel) {
        TaskScriptTemplateSqlDO taskScriptTemplateSqlDO = new TaskScriptTemplateSqlDO();
        taskScriptTemplateSqlDO.setTaskId(taskScriptTemplateDO.getTaskId());
        taskScriptTemplateSqlDO.setTaskPlatform(taskScriptTemplateDO.getTaskPlatform());
        taskScriptTemplateSqlDO.setTemplateId(taskScriptTemplateDO.getId());
        taskScriptTemplateSqlDO.setTemplateSqlFingerprint(templateSqlModel.getTemplateFingerprint());
        taskScriptTemplateSqlDO.setTemplateSql(templateSqlModel.getTemplateSql());
        taskScriptTemplateSqlDO.setSqlType(templateSqlModel.getSqlType().name());
        taskScriptTemplateSqlDO.setSqlIndex(templateSqlModel.getIndex());
        taskScriptTemplateSqlDO.setSqlGrammarType(templateSqlModel.getSqlGrammarTypeEnum().name());
        taskScriptTemplateSqlDO.setCollectStartTime(taskScriptTemplateDO.getCollectStartTime());
        taskScriptTemplateSqlDO.setGmtCreate(new Date());
        taskScriptTemplateSqlDO.setGmtUpdate(new Date());
        // Unsupported statements are stored with the raw SQL in both columns and get no variable
        // rows.
        if (SqlType.UN_SUPPORTED_TYPE.equals(templateSqlModel.getSqlType())) {
            taskScriptTemplateSqlDO.setTemplateSql(templateSqlModel.getOriginalSql());
            taskScriptTemplateSqlDO.setOutputSql(templateSqlModel.getOriginalSql());
            taskScriptTemplateSqlDOMapper.insertSelective(taskScriptTemplateSqlDO);
            return taskScriptTemplateSqlDO;
        }
        String outputSql = templateSqlModel.getTemplateSql();
        Map<String, String> replaceVariables = new HashMap<>();
        List<TaskScriptTemplateVariableDO> insertVariables = new ArrayList<>();
        for (TemplateVariable templateVariable : templateSqlModel.getTemplateVariables()) {
            TemplateVariableTypeEnum currentType = predictVariableTypeAndMergeVar(templateVariable.getVarValue(),
                    new ArrayList<>());
            templateVariable.setPredictType(currentType);
            if (TemplateVariableTypeEnum.CONSTANT == currentType) {
                replaceVariables.put(templateVariable.getVarKey(), templateVariable.getVarValue().get(0));
            } else if (TemplateVariableTypeEnum.DYNAMIC_VAR == currentType) {
                replaceVariables.put(templateVariable.getVarKey(), "'${" + currentType.getCode() + "_" + templateVariable.getVarIndex() + "}'");
            } else {
                replaceVariables.put(templateVariable.getVarKey(), "'${" + currentType.getCode() + "}'");
            }
            // The variable row is built before the statement row is inserted, so its templateSqlId
            // is filled in after the insert below.
            insertVariables.add(buildTaskScriptTemplateVariableDO(taskScriptTemplateSqlDO, templateVariable));
        }
        for (Map.Entry<String, String> entry : replaceVariables.entrySet()) {
            outputSql = outputSql.replace(entry.getKey(), entry.getValue());
        }
        taskScriptTemplateSqlDO.setOutputSql(outputSql);
        taskScriptTemplateSqlDOMapper.insertSelective(taskScriptTemplateSqlDO);
        insertVariables.forEach(taskScriptTemplateVariableDO -> {
            // Links each variable to the id read back from the just-inserted statement object.
            taskScriptTemplateVariableDO.setTemplateSqlId(taskScriptTemplateSqlDO.getId());
            taskScriptTemplateVariableDOMapper.insertSelective(taskScriptTemplateVariableDO);
        });
        return taskScriptTemplateSqlDO;
    }

    /**
     * Copies task id, platform, fingerprint and collect start time from the statement row. The
     * variable's predicted type must already be set, because its code is read here.
     */
    private TaskScriptTemplateVariableDO buildTaskScriptTemplateVariableDO(TaskScriptTemplateSqlDO taskScriptTemplateSqlDO, TemplateVariable templateVariable) {
        TaskScriptTemplateVariableDO taskScriptTemplateVariableDO = new TaskScriptTemplateVariableDO();
        taskScriptTemplateVariableDO.setTaskId(taskScriptTemplateSqlDO.getTaskId());
        taskScriptTemplateVariableDO.setTaskPlatform(taskScriptTemplateSqlDO.getTaskPlatform());
        taskScriptTemplateVariableDO.setTemplateSqlId(taskScriptTemplateSqlDO.getId());
        taskScriptTemplateVariableDO.setTemplateSqlFingerprint(taskScriptTemplateSqlDO.getTemplateSqlFingerprint());
        taskScriptTemplateVariableDO.setVarName(templateVariable.getVarKey());
        // Values are stored as a JSON array, which mergeTemplateSql parses back into a list.
        taskScriptTemplateVariableDO.setVarValues(JSON.toJSONString(templateVariable.getVarValue()));
        taskScriptTemplateVariableDO.setVarIndex(templateVariable.getVarIndex());
        taskScriptTemplateVariableDO.setPredictedType(templateVariable.getPredictType().getCode());
        taskScriptTemplateVariableDO.setCollectStartTime(taskScriptTemplateSqlDO.getCollectStartTime());
        taskScriptTemplateVariableDO.setGmtCreate(new Date());
        taskScriptTemplateVariableDO.setGmtUpdate(new Date());
        return taskScriptTemplateVariableDO;
    }

    /**
     * Predicts a variable's type from its first value with quotes removed: a date type found by
     * VariablePredictUtils wins at once and leaves vars untouched. Otherwise every new value is
     * merged into vars, and more than one distinct value gives DYNAMIC_VAR, one gives CONSTANT.
     * newValues must be non-empty because its first element is read.
     */
    private TemplateVariableTypeEnum predictVariableTypeAndMergeVar(List<String> newValues, List<String> vars) {
        String newValue = newValues.get(0);
        // Removes every single quote, so a quoted literal is checked as bare text.
        String convertValue = newValue.replaceAll("'", "");
        TemplateVariableTypeEnum templateVariableTypeEnum = VariablePredictUtils.predictDate(convertValue);
        if (Objects.nonNull(templateVariableTypeEnum)) {
            return templateVariableTypeEnum;
        }
        templateVariableTypeEnum = TemplateVariableTypeEnum.CONSTANT;
        newValues.forEach(s -> addVarValuesToListAndCheckCnt(vars, s));
        if (vars.size() > 1) {
            templateVariableTypeEnum = TemplateVariableTypeEnum.DYNAMIC_VAR;
        }
        return templateVariableTypeEnum;
    }

    /**
     * Returns all stored variables of one statement row.
     */
    private List<TaskScriptTemplateVariableDO> getTemplateVariables(Long templateSqlId) {
        TaskScriptTemplateVariableDOExample example = new TaskScriptTemplateVariableDOExample();
        TaskScriptTemplateVariableDOExample.Criteria criteria = example.createCriteria();
        criteria.andTemplateSqlIdEqualTo(templateSqlId);
        return taskScriptTemplateVariableDOMapper.selectByExample(example);
    }

    /**
     * Builds a new template row that records the current script version, the id and content of the
     * log it was built from, and the collection start time.
     */
    private TaskScriptTemplateDO buildTaskScriptTemplateDO(TaskScriptAllDO taskScriptAllDO,
            TaskLogDeltaDO taskLogDeltaDO) {
        TaskScriptTemplateDO taskScriptTemplateDO = new TaskScriptTemplateDO();
        taskScriptTemplateDO.setTaskId(taskScriptAllDO.getTaskId());
        taskScriptTemplateDO.setTaskPlatform(taskScriptAllDO.getTaskPlatform());
        taskScriptTemplateDO.setTaskName(taskScriptAllDO.getTaskName());
        taskScriptTemplateDO.setTaskVersion(taskScriptAllDO.getVersion());
        taskScriptTemplateDO.setLastLogId(taskLogDeltaDO.getLogId());
        taskScriptTemplateDO.setLogContent(taskLogDeltaDO.getContent());
        taskScriptTemplateDO.setCollectStartTime(taskLogDeltaDO.getCollectStartTime());
        taskScriptTemplateDO.setGmtCreate(new Date());
        taskScriptTemplateDO.setGmtUpdate(new Date());
        return taskScriptTemplateDO;
    }

    /**
     * One visitor instance is shared by all the clause walks; it writes the variables it finds
     * into the context passed with each call.
     */
    private final TemplateExpressionVisitor templateExpressionVisitor = new TemplateExpressionVisitor();

    /**
     * Parses a single statement into a template model: table names are first normalized using the
     * names the snoop pass reports, the statement is parsed with ANTLR options, and each found
     * constant is replaced by a '${index}' placeholder. Parse errors about metadata, schema or
     * scope, and statements of unsupported type, give a model fingerprinted as sqlIndex followed
     * by _UNSUPPORTED instead of an error; any other failure is rethrown as a RuntimeException.
     */
    public TemplateSqlModel extractSqlTemplate(String sql, Integer sqlIndex, SqlGrammarTypeEnum sqlGrammarTypeEnum,
            String datasourceName, String databaseName, String schemaName) {
        String renameSql = sql;
        List<SnoopContext> snoopContexts = null;
        // 识别临时表变为固定表
        SqlDialect sqlDialect = sqlGrammarTypeEnum.getSqlDialect();
        try {
            // The snoop pass only supplies the input and output table names for the renaming
            // below.
            snoopContexts = MessageParser.snoopSqls(Collections.singletonList(renameSql), sqlDialect, false);
            if (CollectionUtils.isNotEmpty(snoopContexts)) {
                SnoopContext snoopContext = snoopContexts.get(0);
                List<MultiplePartName> inputNames = snoopContext.getInputNames();
                List<MultiplePartName> outputNames = snoopContext.getOutputNames();
                renameSql = replaceTempTable(renameSql, inputNames, outputNames);
            }
        } catch (Exception e) {
            // A snoop failure is logged with the original statement and rethrown without its
            // cause.
            LoggerUtil.error(LOGGER, e, "snoopSqls error, maybe syntax error, sql:{}", sql);
            throw new RuntimeException("snoopSqls error, maybe syntax error");
        }
        ParserOptions parserOptions = ParserOptions.builder()
                .sqlParserType(SqlParserType.ANTLR)
                .build();
        parserOptions.setDatasourceName(datasourceName);
        parserOptions.setContextDb(databaseName);
        parserOptions.setDatabaseSchema(schemaName);
        parserOptions.setSqlDialect(sqlGrammarTypeEnum.getSqlDialect());
        // Stays UN_SUPPORTED unless the parse result reports a type.
        SqlType sqlType = SqlType.UN_SUPPORTED_TYPE;
        try {
            // 获取sql信息
            BaseParserContext baseParserContext = null;
            try {
                baseParserContext = AstUtils.parseSql(renameSql, parserOptions);
            } catch (MissingMetadataException | UnSupportSchemaException | UnSupportScopeException e) {
                return TemplateSqlModel.builder().originalSql(renameSql)
                        .sqlType(sqlType)
                        .sqlGrammarTypeEnum(sqlGrammarTypeEnum)
                        .templateFingerprint(sqlIndex + "_UNSUPPORTED").build();
            }
            // A null parse result is thrown and then wrapped again by the outer catch below.
            if (Objects.isNull(baseParserContext)) {
                LoggerUtil.error(LOGGER, "parseSql error, baseParserContext is null, sql:{}", renameSql);
                throw new RuntimeException("parseSql error, baseParserContext is null");
            }
            // The root scope's type is preferred; the base schema is consulted only when there is
            // no root scope.
            if (Objects.nonNull(baseParserContext.getRootScope())) {
                SqlType scopeSqlType = baseParserContext.getRootScope().getSqlType();
                if (!Objects.isNull(scopeSqlType)) {
                    sqlType = scopeSqlType;
                }
            } else if (Objects.nonNull(baseParserContext.getBaseSchema())) {
                SqlType schemaSqlType = baseParserContext.getBaseSchema().getSqlType();
                if (!Objects.isNull(schemaSqlType)) {
                    sqlType = schemaSqlType;
                }
            }
            if (sqlType == SqlType.UN_SUPPORTED_TYPE) {
                return TemplateSqlModel.builder().originalSql(renameSql)
                        .sqlType(sqlType)
                        .sqlGrammarTypeEnum(sqlGrammarTypeEnum)
                        .templateFingerprint(sqlIndex + "_UNSUPPORTED").build();
            }
            // 变量索引 -> 常量值 -> 出现位置NodePosition
            TemplateVariableContext templateVariableContext = new TemplateVariableContext();
            // For GAUSS, constants are found by a text visitor over the renamed SQL instead of by
            // walking the parsed clauses.
            if (SqlGrammarTypeEnum.GAUSS.equals(sqlGrammarTypeEnum)) {
                templateVariableContext = PgTemplateConstantVisitor.doExtract(renameSql);
            } else {
                extractVar(baseParserContext, templateVariableContext);
            }
            List<TemplateVariable> templateVariables = new ArrayList<>();
            // Each cell of the table becomes its own variable with one value, so the same index
            // seen with two different values yields two variables that share a key.
            Table<Integer, String, NodePosition> variableIndexMap = templateVariableContext.getVariableIndexMap();
            // 替换baseParserContext replace
            for (Integer row : variableIndexMap.rowKeySet()) {
                for (Map.Entry<String, NodePosition> entry : variableIndexMap.row(row).entrySet()) {
                    String varValue = entry.getKey();
                    NodePosition nodePosition = entry.getValue();
                    // The key includes the quotes and braces; it is the exact text later replaced
                    // in the output SQL and stored as the variable's name.
                    String varKey = "'${" + row + "}'";
                    // Replacing each constant's position in the parse context is what produces the
                    // placeholder text read below.
                    baseParserContext.replace(nodePosition, varKey);
                    TemplateVariable templateVariable = TemplateVariable.builder().varIndex(row).varKey(varKey).build();
                    templateVariable.addVarValueIfNotExist(varValue);
                    templateVariables.add(templateVariable);
                }
            }
            String templateSqlText = baseParserContext.getReplacedText();
            if (Objects.isNull(templateSqlText)) {
                LoggerUtil.error(LOGGER, "get replace is null. sql: " + renameSql);
                throw new RuntimeException("get replace is null.");
            }
            // The fingerprint is computed from the placeholder text, so runs that differ only in
            // constant values produce the same fingerprint.
            return TemplateSqlModel.builder().sqlType(sqlType)
                    .originalSql(renameSql)
                    .sqlGrammarTypeEnum(sqlGrammarTypeEnum)
                    .templateFingerprint(SqlPreprocessUtil.getSqueezeSqlFinger(templateSqlText))
                    .templateSql(templateSqlText)
                    .templateVariables(templateVariables).build();
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "extractSqlTemplate error, sql:{}", renameSql);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies the table-name normalization to every input name and then every output name, using
     * each name's string form.
     */
    private String replaceTempTable(String templateSqlText, List<MultiplePartName> inputNames, List<MultiplePartName> outputNames) {
        String newSql = templateSqlText;
        if (CollectionUtils.isNotEmpty(inputNames)) {
            for (MultiplePartName tableGuid : inputNames) {
                newSql = getNewSql(newSql, tableGuid.toString());
            }
        }
        if (CollectionUtils.isNotEmpty(outputNames)) {
            for (MultiplePartName tableGuid : outputNames) {
                newSql = getNewSql(newSql, tableGuid.toString());
            }
        }
        return newSql;
    }

    /**
     * Same normalization for one output name and a set of input names; the output name is handled
     * first.
     */
    private String replaceTempTable(String templateSqlText, String outputTableGuid, Set<String> inputTableGuidSet) {
        // 识别临时表变为固定表
        String newSql = templateSqlText;
        if (StringUtils.isNotBlank(outputTableGuid)) {
            newSql = getNewSql(newSql, outputTableGuid);
        }
        if (CollectionUtils.isNotEmpty(inputTableGuidSet)) {
            for (String tableGuid : inputTableGuidSet) {
                newSql = getNewSql(newSql, tableGuid);
            }
        }
        return newSql;
    }

    /**
     * Rewrites the table name in the SQL only when the name has a schema part that
     * TaskScriptProcessHandler.matchSchema accepts and the two suffix replacements change it. For
     * STG_VIEW.t05_dat_qlt0830 the schema is STG_VIEW and the table t05_dat_qlt0830; a name with
     * no dot is left as it is.
     */
    private String getNewSql(String sql, String tableGuid) {
        String newSql = sql;
        String[] tableSplit = tableGuid.split("\\.");
        if (tableSplit.length > 1) {
            // The last two dot-separated parts are taken, so a three-part name is read as schema
            // and table as well.
            String tableName = tableSplit[tableSplit.length - 1];
            String schemaName = tableSplit[tableSplit.length - 2];
            if (TaskScriptProcessHandler.matchSchema(schemaName)) {
                // The MMDD replacement runs first and the MMDD_SEQ replacement runs on its result.
                String newTableName = TaskScriptProcessHandler.replaceTableName(tableName,
                        TaskScriptProcessHandler.MMDD_SUFFIX, "MMDD");
                newTableName = TaskScriptProcessHandler.replaceTableName(newTableName,
                        TaskScriptProcessHandler.MMDD_SEQ_SUFFIX, "MMDD_SEQ");
                if (!tableName.equals(newTableName)) {
                    // 替换tableName为newTableName
                    newSql = StringUtils.replaceIgnoreCase(newSql, tableName, newTableName);
                }
            }
        }
        return newSql;
    }

    /**
     * Walks every select list, WHERE, GROUP BY, ORDER BY, HAVING and JOIN ON clause of the parsed
     * statement, and the shared visitor records their constants in the context.
     */
    private void extractVar(BaseParserContext baseParserContext,
                            TemplateVariableContext templateVariableContext) {
        if (Objects.isNull(baseParserContext)) {
            return;
        }
        // select 常量
        List<Select> allSelectList = baseParserContext.getExternalOutput().getAllSelectList();
        visitSelect(templateVariableContext, allSelectList);
        // Where 常量
        List<Where> allWhereList = baseParserContext.getExternalOutput().getAllWhereList();
        visitBaseSelectClause(templateVariableContext, allWhereList);
        // group by
        List<GroupBy> allGroupByList = baseParserContext.getExternalOutput().getAllGroupByList();
        visitBaseSelectClause(templateVariableContext, allGroupByList);

        // order by
        List<OrderBy> allOrderByList = baseParserContext.getExternalOutput().getAllOrderByList();
        visitOrderBy(templateVariableContext, allOrderByList);
        // having
        List<Having> allHavingList = baseParserContext.getExternalOutput().getAllHavingList();
        visitBaseSelectClause(templateVariableContext, allHavingList);
        // join on
        List<JoinOn> joinOnList = baseParserContext.getExternalOutput().getJoinOnList();
        visitBaseSelectClause(templateVariableContext, joinOnList);
    }

    /**
     * Clauses without an expression are skipped.
     */
    private void visitBaseSelectClause(TemplateVariableContext templateVariableContext, List<? extends BaseSelectClause> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        list.forEach(baseSelectClause -> {
            if (Objects.nonNull(baseSelectClause.getExpression())) {
                templateExpressionVisitor.visit(baseSelectClause.getExpression(), templateVariableContext);
            }
        });
    }

    /**
     * Only the sort keys of each ORDER BY are visited.
     */
    private void visitOrderBy(TemplateVariableContext templateVariableContext, List<OrderBy> allOrderByList) {
        if (CollectionUtils.isEmpty(allOrderByList)) {
            return;
        }
        allOrderByList.forEach(orderBy -> orderBy.getSortItems().forEach(sortItem -> {
            if (Objects.nonNull(sortItem.getSortKey())) {
                templateExpressionVisitor.visit(sortItem.getSortKey(), templateVariableContext);
            }
        }));
    }

    /**
     * Visits the expression of each single column and the function expression of each UDTF column;
     * star items and other item types add no variables.
     */
    private void visitSelect(TemplateVariableContext templateVariableContext, List<Select> allSelectList) {
        if (CollectionUtils.isEmpty(allSelectList)) {
            return;
        }
        allSelectList.forEach(select -> {
            List<BaseSelectItem> selectItems = select.getSelectItems();
            selectItems.forEach(baseSelectItem -> {
                if (baseSelectItem instanceof AllColumns) {
                    return;
                }
                if (baseSelectItem instanceof SingleColumn) {
                    SingleColumn singleColumn = (SingleColumn) baseSelectItem;
                    if (Objects.nonNull(singleColumn.getExpression())) {
                        templateExpressionVisitor.visit(singleColumn.getExpression(), templateVariableContext);
                    }
                }
                if (baseSelectItem instanceof UdtfColumn) {
                    UdtfColumn udtfColumn = (UdtfColumn) baseSelectItem;
                    if (Objects.nonNull(udtfColumn.getFunctionExpression())) {
                        templateExpressionVisitor.visit(udtfColumn.getFunctionExpression(), templateVariableContext);
                    }
                }
            });
        });
    }

    /**
     * Runs the single-statement extraction on a sample GAUSS statement after initializing the
     * parser with a default metadata fetcher. It works without Spring because that overload
     * touches no injected field; the result is discarded.
     */
    public static void main(String[] args) {
        IMetaFetcher metaFetcherInstance = new DefaultMetaFetcher();
        AstUtils.initBigParser(metaFetcherInstance);
        TaskScriptTemplateServiceImpl taskScriptTemplate = new TaskScriptTemplateServiceImpl();
        String sql = "CREATE TEMP TABLE vt_tbl_nm_and_rn AS\n" +
                "select *,ROW_NUMBER()OVER(ORDER BY TBL_NM) RN from STG_VIEW.t05_dat_qlt0830 where tbl_form in ('SS','SR') and mod_nm in ('PDM_DATA','PDM_VIEW');";
        taskScriptTemplate.extractSqlTemplate(sql, 0, SqlGrammarTypeEnum.GAUSS,
                "gsr", "gsr", "gsr");
    }
}
