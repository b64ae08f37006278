// Stands in for requery 1.6's AttributeDelegate, which the checked-in entities wrap each attribute in
// and requery 1.5.1 (the last line with io.requery.rx) lacks: the attribute itself, copied from the built one.
package io.requery.meta;

public class AttributeDelegate<T, V> extends BaseAttribute<T, V> {

    public AttributeDelegate(QueryAttribute<T, V> built) {
        BaseAttribute<T, V> a = (BaseAttribute<T, V>) built;
        builderProperty = a.builderProperty; cardinality = a.cardinality; cascadeActions = a.cascadeActions;
        classType = a.classType; collate = a.collate; converter = a.converter; declaringType = a.declaringType;
        defaultValue = a.defaultValue; definition = a.definition; deleteAction = a.deleteAction;
        elementClass = a.elementClass; indexNames = a.indexNames; initializer = a.initializer;
        isForeignKey = a.isForeignKey; isKey = a.isKey; isGenerated = a.isGenerated; isIndex = a.isIndex;
        isLazy = a.isLazy; isNullable = a.isNullable; isReadOnly = a.isReadOnly; isUnique = a.isUnique;
        isVersion = a.isVersion; length = a.length; mapKeyClass = a.mapKeyClass; mappedAttribute = a.mappedAttribute;
        name = a.name; orderByAttribute = a.orderByAttribute; orderByDirection = a.orderByDirection;
        primitiveKind = a.primitiveKind; property = a.property; propertyName = a.propertyName;
        propertyState = a.propertyState; referencedAttribute = a.referencedAttribute;
        referencedClass = a.referencedClass; updateAction = a.updateAction;
    }
}
