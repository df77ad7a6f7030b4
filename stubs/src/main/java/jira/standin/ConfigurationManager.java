// Stand-in for Configuration Manager for Jira (an app on the plug-in's host), written for this project from the plug-in's
// handlers: a snapshot carries workflows and each app's global configuration, with the Jira objects they refer to by
// name; deploying it on another Jira maps every reference to the target's object of that name.
package jira.standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;
import com.botronsoft.cmj.spi.configuration.workflow.WorkflowParticipantHandler;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ConfigurationManager {
    /** What a snapshot keeps: each app's global configuration (by handler class), workflows as XML, and the references. */
    public static class Snapshot {
        public final Map<String, String> globalConfigurations = new LinkedHashMap<>();
        public final Map<String, String> workflows = new LinkedHashMap<>();
        /** "TYPE:id or name in the source" -> the object's name (a component's "PROJECTKEY/name"). */
        public final Map<String, String> references = new LinkedHashMap<>();
    }

    private final Host host;

    public ConfigurationManager(Host host) {
        this.host = host;
    }

    private <T> List<T> handlers(Class<T> type) {
        return host.container.getPluginComponents().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** Makes a snapshot of the named workflows and of every app's global configuration. */
    public Snapshot createSnapshot(List<String> workflowNames) {
        Snapshot snapshot = new Snapshot();
        Collector collector = new Collector(snapshot.references);
        ExportContext context = () -> collector;
        for (GlobalConfigurationHandler handler : handlers(GlobalConfigurationHandler.class)) {
            handler.exportConfiguration(context).ifPresent(config -> snapshot.globalConfigurations.put(handler.getClass().getName(), config));
        }
        for (String name : workflowNames) {
            WorkflowDescriptor copy = Workflows.fromXml(Workflows.toXml(host.workflows.getWorkflow(name).getDescriptor()));
            for (Object step : copy.getSteps()) {
                String statusId = (String) ((StepDescriptor) step).getMetaAttributes().get(com.atlassian.jira.workflow.JiraWorkflow.STEP_STATUS_KEY);
                collector.collectStatus(statusId, host.constants.getStatus(statusId));
            }
            transformModules(copy, (handler, module) -> handler.transformArgumentsForExport(module.getKey(), module.getValue(), context));
            snapshot.workflows.put(name, Workflows.toXml(copy));
        }
        return snapshot;
    }

    /** Deploys a snapshot: its workflows (missing statuses are created), then each app's global configuration replaces the target's. */
    public void deploySnapshot(Snapshot snapshot) {
        Lookup lookup = new Lookup(snapshot.references);
        ImportContext context = () -> lookup;
        snapshot.workflows.forEach((name, xml) -> {
            WorkflowDescriptor descriptor = Workflows.fromXml(xml);
            for (Object step : descriptor.getSteps()) {
                Map<String, Object> meta = ((StepDescriptor) step).getMetaAttributes();
                String statusName = snapshot.references.get("STATUS:" + meta.get(com.atlassian.jira.workflow.JiraWorkflow.STEP_STATUS_KEY));
                meta.put(com.atlassian.jira.workflow.JiraWorkflow.STEP_STATUS_KEY, host.status(statusName).getId());
            }
            transformModules(descriptor, (handler, module) -> handler.transformArgumentsForImport(module.getKey(), module.getValue(), context));
            host.workflows.saveWorkflow(name, descriptor);
        });
        for (GlobalConfigurationHandler handler : handlers(GlobalConfigurationHandler.class)) {
            handler.deleteConfiguration();
            String config = snapshot.globalConfigurations.get(handler.getClass().getName());
            if (config != null) {
                handler.importConfiguration(config, context);
            }
        }
    }

    /** Hands the args of every condition, validator and post-function of the plug-in's workflow modules to its handlers. */
    private void transformModules(WorkflowDescriptor workflow, BiFunction<WorkflowParticipantHandler, Map.Entry<String, Map<String, String>>, Map<String, String>> transform) {
        Set<String> pluginClasses = host.container.getActiveModuleDescriptorsByClass(AbstractWorkflowModuleDescriptor.class).stream()
                .map(module -> ((AbstractWorkflowModuleDescriptor<?>) module).getImplementationClass().getName()).collect(Collectors.toSet());
        List<AbstractDescriptor> modules = new ArrayList<>();
        List<ActionDescriptor> actions = new ArrayList<>(workflow.getInitialActions());
        actions.addAll(workflow.getGlobalActions());
        workflow.getSteps().forEach(step -> actions.addAll(((StepDescriptor) step).getActions()));
        for (ActionDescriptor action : actions) {
            modules.addAll(action.getValidators());
            modules.addAll(action.getUnconditionalResult().getPostFunctions());
            if (action.getRestriction() != null) {
                addConditions(action.getRestriction().getConditions(), modules);
            }
        }
        for (AbstractDescriptor module : modules) {
            Map<String, String> args = module instanceof FunctionDescriptor ? ((FunctionDescriptor) module).getArgs()
                    : module instanceof ValidatorDescriptor ? ((ValidatorDescriptor) module).getArgs() : ((ConditionDescriptor) module).getArgs();
            String className = args.get("class.name");
            if (pluginClasses.contains(className)) {
                for (WorkflowParticipantHandler handler : handlers(WorkflowParticipantHandler.class)) {
                    Map<String, String> transformed = transform.apply(handler, Map.entry(className, new LinkedHashMap<>(args)));
                    args.clear();
                    args.putAll(transformed);
                }
            }
        }
    }

    private static void addConditions(List<?> conditions, List<AbstractDescriptor> out) {
        for (Object condition : conditions) {
            if (condition instanceof ConditionsDescriptor) {
                addConditions(((ConditionsDescriptor) condition).getConditions(), out);
            } else {
                out.add((ConditionDescriptor) condition);
            }
        }
    }

    /** Records each reference by the name of the source's object. */
    class Collector implements ReferenceCollector {
        private final Map<String, String> references;

        Collector(Map<String, String> references) {
            this.references = references;
        }

        private void put(String type, String id, String name) {
            if (id != null && name != null) {
                references.put(type + ":" + id, name);
            }
        }

        public void collectField(String id, Field field) {
            put("FIELD", id, field == null ? null : field.getName());
        }

        public void collectStatus(String id, Status status) {
            put("STATUS", id, status == null ? null : status.getName());
        }

        public void collectIssueLinkType(String id, IssueLinkType issueLinkType) {
            put("LINK_TYPE", id, issueLinkType == null ? null : issueLinkType.getName());
        }

        public void collectUser(String name, ApplicationUser user) {
            put("USER", name, user == null ? null : user.getUsername());
        }

        public void collectProjectComponent(String id, ProjectComponent component) {
            put("COMPONENT", id, component == null ? null
                    : host.projects.getProjectObj(component.getProjectId()).getKey() + "/" + component.getName());
        }

        public void collectArgument(ArgumentType type, String by, String value) {
            switch (type) {
                case FIELD:
                    collectField(value, host.fields.getField(value));
                    break;
                case STATUS:
                    collectStatus(value, "id".equals(by) ? host.constants.getStatus(value) : host.constants.status(value));
                    break;
                case ISSUE_TYPE:
                    put(type.name(), value, Optional.ofNullable(host.constants.getIssueType(value)).map(t -> t.getName()).orElse(null));
                    break;
                case USER:
                    collectUser(value, "id".equals(by) ? host.users.getUserByKey(value) : host.users.getUserByName(value));
                    break;
                case PROJECT_ROLE:
                    put(type.name(), value, value.matches("\\d+") ? Optional.ofNullable(host.projects.getProjectRole(Long.valueOf(value)))
                            .map(ProjectRole::getName).orElse(null) : null);
                    break;
                default:
                    // a group's name and a project's key are the same on every Jira; no security levels here
                    put(type.name(), value, value);
            }
        }
    }

    /** Finds the target's object of the name a reference was recorded with. */
    class Lookup implements ReferenceLookup {
        private final Map<String, String> references;

        Lookup(Map<String, String> references) {
            this.references = references;
        }

        private Optional<String> name(String type, String id) {
            return Optional.ofNullable(references.get(type + ":" + id));
        }

        public Optional<Field> lookupField(String id) {
            return name("FIELD", id).map(name -> id.startsWith("customfield_") ? host.fields.getCustomFieldObjectByName(name) : host.fields.getField(id));
        }

        public Optional<Status> lookupStatus(String id) {
            return name("STATUS", id).map(host.constants::status);
        }

        public Optional<IssueLinkType> lookupIssueLinkType(String id) {
            return name("LINK_TYPE", id).flatMap(name -> host.links.getIssueLinkTypesByName(name).stream().findFirst());
        }

        public Optional<ApplicationUser> lookupUser(String name) {
            return name("USER", name).map(host.users::getUserByName);
        }

        public Optional<ProjectComponent> lookupProjectComponent(String id) {
            return name("COMPONENT", id).map(name -> {
                Project project = host.projects.getProjectObjByKey(name.substring(0, name.indexOf('/')));
                return project == null ? null : host.projects.findByComponentName(project.getId(), name.substring(name.indexOf('/') + 1));
            });
        }

        public Optional<String> lookupArgument(ArgumentType type, String by, String value) {
            switch (type) {
                case FIELD:
                    return lookupField(value).map(Field::getId);
                case STATUS:
                    return lookupStatus(value).map("id".equals(by) ? Status::getId : Status::getName);
                case ISSUE_TYPE:
                    return name(type.name(), value).map(host.constants::issueType).map(t -> t.getId());
                case USER:
                    return lookupUser(value).map("id".equals(by) ? ApplicationUser::getKey : ApplicationUser::getUsername);
                case PROJECT_ROLE:
                    return name(type.name(), value).map(host.projects::getProjectRole).map(role -> String.valueOf(role.getId()));
                case GROUP:
                    return name(type.name(), value).filter(host.users::groupExists);
                case PROJECT:
                    return name(type.name(), value).filter(key -> host.projects.getProjectObjByKey(key) != null);
                default:
                    return Optional.empty();
            }
        }
    }
}
