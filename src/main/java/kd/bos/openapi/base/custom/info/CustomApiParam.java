/*
 * Describes one parameter of a custom API as a node in a tree: each node carries name, type,
 * flags, description and example, and nested parameters hang off childList. Children are attached
 * with addChild, which also raises hasChild, and getChildList sorts them by position every time it
 * is read. Per-class description and example texts are kept in a lazily created two-level map
 * keyed first by class and then by description. toString prints a fixed-width line whose indent
 * grows with level, for dumping the tree.
 */
package kd.bos.openapi.base.custom.info;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;
import kd.bos.openapi.common.util.StringUtil;

public class CustomApiParam implements Serializable {

    /**
     * 明细ID
     */
    private Long entryId;
    /**
     * 父明细行ID
     */
    private Long parentId;

    /**
     * 参数名称
     */
    private String paramName;

    /**
     * 参数类型
     */
    private String paramType;

    /**
     * 扩展参数存储类型
     */
    private String paramsExtType;

    /**
     * 参数值类型
     */
    private String paramsExtValueType;
    /**
     * 是否必填
     */
    private boolean required = false;

    /**
     * 描述
     */
    private String desc;

    /**
     * 多语描述
     */
    private ILocaleString descML;

    /**
     * 层级
     */
    private int level;

    /**
     * 示例
     */
    private Object example;

    /**
     * 多语示例
     */
    private ILocaleString exampleML;

    /**
     * 子集
     */
    private final List<CustomApiParam> childList = new ArrayList<>();

    /**
     * 顺序
     */
    private int position = 0;

    /**
     * 是否是多语种字段
     */
    private boolean isMulValue = false;

    /**
     * 是否是数组
     */
    private boolean isArray = false;

    /**
     * 是否MAP类型
     */
    private boolean isMap = false;

    /**
     * 是否有下级
     */
    private boolean hasChild = false;

    /**
     * 第几维数组
     */
    private int arrayLevel = 0;

    /**
     * 是否为restful path变量
     */
    private boolean isPathVariable = false;


    /**
     * Created only on the first addModelContents call; until then both getModelContents overloads
     * return an empty map.
     */
    private Map<Class<?>, Map<String, CustomApiContent>> modelContents;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Never returns null: an empty or null description is shown as a dash.
     */
    public String getDesc() {
        if(StringUtil.isEmpty(desc)){
            return "-";
        }
        return desc;
    }

    public ILocaleString getDescML(){
        return descML;
    }

    /**
     * Keeps the multi-language value built from the raw text, and stores in desc only its value
     * for the current locale, so getDescML and getDesc stay in step; in this class desc is set
     * nowhere else.
     */
    public void setDesc(String desc) {
        this.descML = AnnotationMulLangUtil.getLocaleString(desc);
        this.desc = this.descML.getLocaleValue();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public ILocaleString getExampleML() {
        return exampleML;
    }

    public void setExampleML(ILocaleString exampleML) {
        this.exampleML = exampleML;
    }

    /**
     * Sorts the backing list in place by position on every call and returns it live, so edits to
     * the returned list change this node.
     */
    public List<CustomApiParam> getChildList() {
        childList.sort(getComparator());
        return childList;
    }

    /**
     * The only place hasChild becomes true; it is never reset, so it stays true even if the list
     * returned by getChildList is later emptied.
     */
    public void addChild(CustomApiParam child){
        this.hasChild = true;
        this.childList.add(child);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isMulValue() {
        return isMulValue;
    }

    public void setMulValue(boolean mulValue) {
        isMulValue = mulValue;
    }

    public boolean isArray() {
        return isArray;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public boolean isMap() {
        return isMap;
    }

    public void setMap(boolean map) {
        isMap = map;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public int getArrayLevel() {
        return arrayLevel;
    }

    public void setArrayLevel(int arrayLevel) {
        this.arrayLevel = arrayLevel;
    }

    /**
     * Only the outer map is wrapped read-only; the per-class inner maps reached through it are
     * still the live ones.
     */
    public Map<Class<?>, Map<String, CustomApiContent>> getModelContents() {
        if(this.modelContents == null){
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(this.modelContents);
    }

    public Map<String, CustomApiContent> getModelContents(Class<?> clazz) {
        if(this.modelContents == null){
            return Collections.emptyMap();
        }
        // An unknown class gives an empty map rather than null; a known class gives a read-only
        // view of its inner map.
        return this.modelContents.containsKey(clazz) ? Collections.unmodifiableMap(this.modelContents.get(clazz)) : Collections.emptyMap();
    }

    /**
     * Adds content under desc for the class and creates the inner map on first use; a second call
     * with the same class and desc replaces the earlier content.
     */
    public void addModelContents(Class<?> clazz, String desc, CustomApiContent content){

        if(this.modelContents == null){
            this.modelContents = new HashMap<>(1);
        }
        if(this.modelContents.containsKey(clazz)){
            this.modelContents.get(clazz).put(desc, content);
        }else{
            Map<String, CustomApiContent> classMap = new HashMap<>(1);
            classMap.put(desc, content);
            this.modelContents.put(clazz, classMap);
        }
    }

    @Override
    public String toString() {
        // Indent is four spaces per level above two, then four underscores when level exceeds one.
        // For level 1 the width 4*(1-2) = -4 pads nothing, level 2 gives only the underscores, and
        // level 3 gives four spaces plus four underscores. The flag column joins level,
        // isMulValue, isArray, isMap, hasChild and arrayLevel, the example is rendered as JSON,
        // and paramType is right-aligned in 50 characters.
        return addStrLength("",4*(level-2),false,  ' ')
                + addStrLength("",level>1?4:0,false,  '_')
                + addStrLength(paramName,20,false,  ' ')
                + addStrLength(level+" "+isMulValue+" "+isArray+" "+isMap+" "+hasChild+" "+arrayLevel,30,false,  ' ')
                + addStrLength(example==null?"": JSON.toJSONString(example),50,false,  ' ')
                + addStrLength(paramType,50,true,  ' ');
    }

    /**
     * Pads str with c up to length, at the front when isPre and at the end otherwise, so ("ab", 4,
     * true, '*') gives "**ab". A string already that long, or a zero or negative length, comes
     * back unchanged; a null str is padded as "null".
     */
    private String addStrLength(String str, int length, boolean isPre, char c){
        StringBuilder sb = new StringBuilder(String.valueOf(str));
        int strLen = sb.length();
        for (int i = strLen; i < length; i++) {
            if(isPre){
                sb.insert(0,c);
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Orders by ascending position; equal positions keep their existing list order because
     * List.sort is stable.
     */
    public static Comparator<CustomApiParam> getComparator() {
        return Comparator.comparingInt(CustomApiParam::getPosition);
    }

    /**
     * 获取明细ID
     *
     * @return entryId - 明细ID
     */
    public Long getEntryId() {
        return entryId;
    }

    /**
     * 设置明细ID
     *
     * @param entryId 明细ID
     */
    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * 获取父明细行ID
     *
     * @return parentId - 父明细行ID
     */
    public Long getParentId() {
        return parentId;
    }

    /**
     * 设置父明细行ID
     *
     * @param parentId 父明细行ID
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * 获取扩展参数存储类型
     *
     * @return paramsExtType - 扩展参数存储类型
     */
    public String getParamsExtType() {
        return paramsExtType;
    }

    /**
     * 设置扩展参数存储类型
     *
     * @param paramsExtType 扩展参数存储类型
     */
    public void setParamsExtType(String paramsExtType) {
        this.paramsExtType = paramsExtType;
    }

    /**
     * 获取参数值类型
     *
     * @return paramsExtValueType - 参数值类型
     */
    public String getParamsExtValueType() {
        return paramsExtValueType;
    }

    /**
     * 设置参数值类型
     *
     * @param paramsExtValueType 参数值类型
     */
    public void setParamsExtValueType(String paramsExtValueType) {
        this.paramsExtValueType = paramsExtValueType;
    }

    public boolean isPathVariable() {
        return isPathVariable;
    }

    public void setPathVariable(boolean pathVariable) {
        isPathVariable = pathVariable;
    }

    /**
     * Compares the descriptive fields and the child lists deeply, but not entryId, parentId, the
     * multi-language fields, the extension types, hasChild, arrayLevel, isPathVariable or
     * modelContents. Child lists are compared in stored order, which is position order only if
     * getChildList has run since the last addChild.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomApiParam param = (CustomApiParam) o;
        return required == param.required &&
                level == param.level &&
                position == param.position &&
                isMulValue == param.isMulValue &&
                isArray == param.isArray &&
                isMap == param.isMap &&
                Objects.equals(paramName, param.paramName) &&
                Objects.equals(paramType, param.paramType) &&
                Objects.equals(desc, param.desc) &&
                Objects.equals(example, param.example) &&
                Objects.equals(childList, param.childList);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal parameters hash alike; since childList
        // is mutable, adding children changes the hash.
        return Objects.hash(paramName, paramType, required, desc, level, example, childList, position, isMulValue, isArray, isMap);
    }
}
