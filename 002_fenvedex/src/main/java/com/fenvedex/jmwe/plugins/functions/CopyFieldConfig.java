/*
 * A plain bean holding a source and a destination field, each as a field value and a field name,
 * plus a FieldOption of boolean copy flags. It has only getters and setters, with no validation
 * and no defaults beyond Java's. options is null and each flag is false until set.
 */
package com.fenvedex.jmwe.plugins.functions;

public class CopyFieldConfig {

    private String sourceField;

    private String sourceFieldName;

    private String destinationField;

    private String destFieldName;

    /**
     * Stays null until setOptions is called, so callers must handle a missing options object.
     */
    private FieldOption options;

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getDestinationField() {
        return destinationField;
    }

    public void setDestinationField(String destinationField) {
        this.destinationField = destinationField;
    }

    public String getDestFieldName() {
        return destFieldName;
    }

    public void setDestFieldName(String destFieldName) {
        this.destFieldName = destFieldName;
    }

    public FieldOption getOptions() {
        return options;
    }

    public void setOptions(FieldOption options) {
        this.options = options;
    }

    /**
     * Not static, so each instance is tied to an enclosing CopyFieldConfig and is created from
     * one, for example config.new FieldOption().
     */
    public class FieldOption {

        /**
         * Four of these flag names (copyOnlyIfNotSet, ignoreEmptyValue, createMissingValues,
         * appendValues) match the "yes"/no arguments read by
         * CopyFieldValueFromLinkedIssueFunction. All flags default to false.
         */
        boolean copyOnlyIfNotSet;

        boolean ignoreEmptyValue;

        boolean createMissingValues;

        boolean appendValues;

        boolean removeValues;

        boolean useOldValue;

        public boolean isCopyOnlyIfNotSet() {
            return copyOnlyIfNotSet;
        }

        public void setCopyOnlyIfNotSet(boolean copyOnlyIfNotSet) {
            this.copyOnlyIfNotSet = copyOnlyIfNotSet;
        }

        public boolean isIgnoreEmptyValue() {
            return ignoreEmptyValue;
        }

        public void setIgnoreEmptyValue(boolean ignoreEmptyValue) {
            this.ignoreEmptyValue = ignoreEmptyValue;
        }

        public boolean isCreateMissingValues() {
            return createMissingValues;
        }

        public void setCreateMissingValues(boolean createMissingValues) {
            this.createMissingValues = createMissingValues;
        }

        public boolean isAppendValues() {
            return appendValues;
        }

        public void setAppendValues(boolean appendValues) {
            this.appendValues = appendValues;
        }

        public boolean isRemoveValues() {
            return removeValues;
        }

        public void setRemoveValues(boolean removeValues) {
            this.removeValues = removeValues;
        }

        public boolean isUseOldValue() {
            return useOldValue;
        }

        public void setUseOldValue(boolean useOldValue) {
            this.useOldValue = useOldValue;
        }
    }

}
