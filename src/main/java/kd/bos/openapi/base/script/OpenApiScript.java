/*
 * Wraps one shared script engine. A static initializer creates a LifeScriptEngine and registers
 * native functions, SQL type-code constants and fastjson serializer features on it. `compile`
 * turns script text into a Program held by a new instance, and every `eval` overload ends in
 * `program.eval` with a ScriptContext. The static `eval(script, varKey, varValue)` lets callers
 * treat a missing script as a pass-through. Registration is synchronized on the class because the
 * engine is shared by every compiled script.
 */
package kd.bos.openapi.base.script;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.isc.util.connector.s.ToEasID;
import kd.bos.isc.util.connector.s.ToLongID;
import kd.bos.isc.util.script.LifeScriptContext;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.LifeScriptEngineFactory;
import kd.bos.isc.util.script.ScriptBinding;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.misc.AES_ECB_PKCS5;
import kd.bos.isc.util.script.misc.AES_ECB_PKCS5_Decrypt;
import kd.bos.isc.util.script.misc.Base64Decode;
import kd.bos.isc.util.script.misc.Base64Encode;
import kd.bos.isc.util.script.misc.JwkToRSAPrivateKey;
import kd.bos.isc.util.script.parser.Program;
import kd.bos.openapi.base.script.function.DBToolKit;
import kd.bos.openapi.base.script.function.DynamicObjectUtilToolKit;
import kd.bos.openapi.base.script.function.JSONToolKit;
import kd.bos.openapi.base.script.function.JacksonToolKit;
import kd.bos.openapi.base.script.function.MSToolKit;
import kd.bos.openapi.base.script.function.ThrowToolKit;
import kd.bos.openapi.common.util.JsonUtil;

public class OpenApiScript{
	private static final long serialVersionUID = 1883659082557503734L;
	/**
	 * The single engine used by every `compile` call; all `register` calls go through it as well.
	 */
	private static final LifeScriptEngine engine;
	private final Program program;
	static {
		LifeScriptEngineFactory fac=new LifeScriptEngineFactory();
		engine=fac.getScriptEngine();
		register(new ToLongID());
		register(new ToEasID());
		register(new AES_ECB_PKCS5());
		register(new AES_ECB_PKCS5_Decrypt());
		register(new Base64Decode());
		register(new Base64Encode());
		register(new JwkToRSAPrivateKey());
		// SQL type names are bound to their `java.sql.Types` codes so scripts can use them by
		// name; DATETIME is bound to the same TIMESTAMP code, so either name works.
		register("VARCHAR",Types.VARCHAR);
		register("NVARCHAR",Types.NVARCHAR);
		register("CHAR",Types.CHAR);
		register("NCHAR",Types.NCHAR);
		register("DOUBLE",Types.DOUBLE);
		register("BINARY",Types.BINARY);
		register("BLOB",Types.BLOB);
		register("CLOB",Types.CLOB);
		register("NCLOB",Types.NCLOB);
		register("BIT",Types.BIT);
		register("BIGINT",Types.BIGINT);
		register("INTEGER",Types.INTEGER);
		register("DECIMAL",Types.DECIMAL);
		register("TIMESTAMP",Types.TIMESTAMP);
		register("DATETIME",Types.TIMESTAMP);
		register(new DBToolKit());
		register(new MSToolKit());
		register(new JSONToolKit());
		register(new DynamicObjectUtilToolKit());
		// fastjson SerializerFeature constants are bound under an "FJ_" prefix, so for example
		// PrettyFormat is reachable in scripts as FJ_PrettyFormat.
		register("FJ_"+ SerializerFeature.WriteDateUseDateFormat.name(), SerializerFeature.WriteDateUseDateFormat);
		register("FJ_"+ SerializerFeature.WriteMapNullValue.name(), SerializerFeature.WriteMapNullValue);
		register("FJ_"+ SerializerFeature.WriteBigDecimalAsPlain.name(), SerializerFeature.WriteBigDecimalAsPlain);
		register("FJ_"+ SerializerFeature.PrettyFormat.name(), SerializerFeature.PrettyFormat);
		
		register(new ThrowToolKit());
		register(new JacksonToolKit());
	}
	private OpenApiScript(Program program) {
		this.program = program;
	}
	/**
	 * The body is empty; calling it only forces the class to load, which runs the static block and
	 * all its registrations.
	 */
	public static void init() {
	}
	/**
	 * A null script returns `varValue` unchanged, without JSON conversion; otherwise `varValue` is
	 * converted with `JsonUtil.toJSON` and bound under `varKey` in a one-entry map.
	 */
	public static Object eval(OpenApiScript script, String varKey, Object varValue){
		if (script == null) {
			return varValue;
		}
        Map<String, Object> param = new HashMap<>(1);
        param.put(varKey, JsonUtil.toJSON(varValue));
        return script.eval(param);
    }
	public static Object eval(String text) {
		return compile(text).eval();
	}
	/**
	 * Static synchronized methods lock the class object, so concurrent register calls run one at a
	 * time; `compile` and `eval` take no lock.
	 */
	public synchronized static void register(Identifier obj) {
		engine.register(obj);
	}
	public synchronized static void register(String name, Object obj) {
		engine.register(name,obj);
	}

	public static OpenApiScript compile(String text) {
		return new OpenApiScript(engine.compile(text));
	}
	public static OpenApiScript compile(String text,Map<String, Object> context) {
		return new OpenApiScript(engine.compile(text,context));
	}
	public void setTimeout(int timeout) {
		program.setTimeout(timeout);
	}
	/**
	 * Runs with whatever `ScriptBinding.getBindings()` returns as the variable source.
	 */
	public Object eval() { 
		return eval(ScriptBinding.getBindings());
	}
	public Object eval(Map<String, Object> params) {
		return eval(new LifeScriptContext(params));
	}
	public Object eval(ScriptBinding binding) {
		return eval(new LifeScriptContext(binding));
	}
	public Object eval(ScriptContext ctx) {
		return program.eval(ctx);
	}
	public String toString() {
		return program.toString();
	}
}
