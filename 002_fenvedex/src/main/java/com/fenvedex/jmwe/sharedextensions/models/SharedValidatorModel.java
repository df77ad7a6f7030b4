/*
 * Carries a named shared validator for JSON exchange: its list of ValidatorModel entries, draft
 * information and its usages grouped by Location. It is filled from a stored SharedValidatorTO via
 * from() or from JSON via the annotated constructor. validate() enforces a name and at least one
 * validator.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.fenvedex.jmwe.sharedextensions.storage.SharedValidatorTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedValidatorModel {
    private Integer id;
    private String name;
    private String description;
    /**
     * Boxed, but only ever set from the constructor's primitive boolean, so it is never null.
     */
    private Boolean isDraft;
    private Integer draftId;
    private List<ValidatorModel> validators;
    /**
     * Stored as given; the constructor makes no copy of the caller's map.
     */
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages;

    @JsonCreator
    public SharedValidatorModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
                                @JsonProperty("description") String description, @JsonProperty("draft") boolean isDraft,
                                @JsonProperty("draftId") Integer draftId, @JsonProperty("validators") List<ValidatorModel> validatorModels,
                                @JsonProperty("usages") Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isDraft = isDraft;
        this.draftId = draftId;
        this.validators = validatorModels;
        this.usages = usages;
    }

    /**
     * With skipValidators the list is empty, so the result cannot pass validate(). Otherwise each
     * stored validator is converted by ValidatorModel.from in array order.
     */
    public static SharedValidatorModel from(SharedValidatorTO sharedValidatorTO,
                                            Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages, boolean skipValidators) {
        return new SharedValidatorModel(sharedValidatorTO.getID(), sharedValidatorTO.getName(),
                sharedValidatorTO.getDescription(), sharedValidatorTO.getIsDraft(), sharedValidatorTO.getDraftId(),
                skipValidators ? Collections.emptyList() : Arrays.stream(sharedValidatorTO.getValidators()).map(ValidatorModel::from).collect(Collectors.toList()), usages);
    }

    /**
     * Rejects a null or whitespace-only name first, then a null or empty validator list, each with
     * IllegalArgumentException; description and draft fields are not checked.
     */
    public void validate() {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be empty");
        }
        if (validators == null || validators.isEmpty()) {
            throw new IllegalArgumentException("At least one validator must be configured");
        }
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Boolean isDraft() {
        return isDraft;
    }

    public Integer getDraftId() {
        return draftId;
    }

    public List<ValidatorModel> getValidators() {
        return validators;
    }

    public Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages() {
        return usages;
    }
}
