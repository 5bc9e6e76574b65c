/*
 * Handles a 0111 message that reports the networking status (nw_status) of the device at addr with
 * con id id. Status "2" sends send0111, drops the device's Redis entry and encodes each meter
 * point under that con id. It compares these with the points already stored to choose a full or an
 * incremental run, then sends the result through send0062 and writes an AmrNw record. Status "7"
 * only works out the type and sends send0063. Any exception is logged and swallowed, so process
 * always returns "0".
 */
package com.syviren.control.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.control.dao.AmrConSetMapper;
import com.syviren.control.dao.AmrNwDeviceMapper;
import com.syviren.control.dao.AmrNwMapper;
import com.syviren.control.dto.VtAmrNwDevice;
import com.syviren.control.send.SendCmdProxy;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.dao.AmrDeviceComMapper;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.dto.AmrDeviceCom;
import com.syviren.model.AmrConSet;
import com.syviren.model.AmrNw;
import com.syviren.model.AmrNwDevice;
import com.syviren.model.SysDictionary;
import com.syviren.utils.ZipUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0111 implements IMessageProcessorCmd {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeCmd0111.class);
	@Autowired
	AmrDeviceComMapper amrDeviceComMapper;
	@Autowired
	private InheRedisTemplate redisTemplate; 
	@Autowired
	SendCmdProxy sendCmdProxy;
	@Autowired
	AmrNwMapper amrNwMapper;
	@Autowired
	AmrNwDeviceMapper amrNwDeviceMapper;
	@Autowired
	AmDeviceMapper amDeviceMapper;
	@Autowired
	AmrConSetMapper amrConSetMapper;
	@Autowired
	SysDictionaryMapper sysDictionaryMapper;
	
	@Override
	public String process(JSONObject msgBody) {
		logger.info("control received 0111 success:" + msgBody.toString());
		try{
			JSONObject srcContent = msgBody.getJSONObject("content");
			String nwStatus = srcContent.getString("nw_status");
			String conId =  srcContent.getString("id");
			String addr = srcContent.getString("addr");
			AmrDeviceCom dev = amrDeviceComMapper.loadDeviceComEx(addr);
			if (dev==null){
				throw new InheExceptionBase(-10000, "The task cannot find.");
			}
			// amrNw is null when no record exists for conId; setContent and the record written at
			// the end both allow for that.
			AmrNw amrNw = amrNwMapper.selectByPrimaryKey(conId);
			// conMap holds the device's own parameters and gives the default POINTPTL for points
			// whose parameters lack one. A null nwParams fails inside strToMap.
			Map<String, String> conMap = strToMap(dev.getNwParams(), ";");
			if ("2".equals(nwStatus)) {
				sendCmdProxy.send0111(conId,"2");
				// Removes the Redis entry keyed "DEV_COM" plus the address, e.g. "DEV_COM0001" for
				// addr "0001".
				String comKey = "DEV_COM"+addr;
				redisTemplate.delete(comKey);
				JSONObject content = new JSONObject();
				// setContent fills id, type and con, and the type it picks decides how each point
				// is encoded below.
				setContent(srcContent, content, amrNw);
				String type = content.getString("type");
				List<AmrDeviceCom> amDevList = amrDeviceComMapper.loadPoints(conId);
				List<String> points = new ArrayList<String>();
				// Type 20 gives "addr;0" for phase 1 and "addr;1" for phase 3, and type 22 gives
				// 176 and 177 instead. Under either type, points of any other phase are left out.
				// Other types use addr;pointptl;bigClass;smallClass;imt. For example, supplier 0,
				// phase 1, POINTPTL 1, classes 5 and 2 and address A1 give "A1;1;5;2;18".
				for (AmrDeviceCom point : amDevList) {
					Map<String, String> map = strToMap(point.getNwParams(), ";");
					// A POINTPTL in the point's own parameters takes precedence over the
					// device-level value.
					String pointptl = map.get("POINTPTL")!=null?map.get("POINTPTL"):conMap.get("POINTPTL");
					String imt = getImt(point.getSupplier(), point.getPhase(), pointptl);
					String phase = point.getPhase();
					if("20".equals(type)){
						if("1".equals(phase)){
							points.add(point.getDeviceAddress()+";0");
						}else if("3".equals(phase)){
							points.add(point.getDeviceAddress()+";1");
						}
					}else if("22".equals(type)){
						if("1".equals(phase)){
							points.add(point.getDeviceAddress()+";176");
						}else if("3".equals(phase)){
							points.add(point.getDeviceAddress()+";177");
						}
					}else{
						points.add(point.getDeviceAddress() + ";" + pointptl + ";"
								+ point.getBigClass() + ";" + point.getSmallClass() + ";" + imt);
					}
				}

				List<String> storedPoints = new ArrayList<String>();
				AmrNwDevice amrNwDevice = new AmrNwDevice();
				amrNwDevice.setConId(conId);
				List<VtAmrNwDevice> nwDevList = amrNwDeviceMapper.selectByCon(amrNwDevice);							
				// Same encoding as points but over the stored points, so the two lists can be
				// compared string by string.
				for (VtAmrNwDevice point : nwDevList) {
					Map<String, String> map = strToMap(point.getNwParams(), ";");
					String pointptl = map.get("POINTPTL")!=null?map.get("POINTPTL"):conMap.get("POINTPTL");
					String imt = getImt(point.getSupplier(), point.getPhase(), pointptl);
					String phase = point.getPhase();
					if("20".equals(type)){
						if("1".equals(phase)){
							storedPoints.add(point.getDeviceAddress()+";0");
						}else if("3".equals(phase)){
							storedPoints.add(point.getDeviceAddress()+";1");
						}
					}else if("22".equals(type)){
						if("1".equals(phase)){
							storedPoints.add(point.getDeviceAddress()+";176");
						}else if("3".equals(phase)){
							storedPoints.add(point.getDeviceAddress()+";177");
						}
					}else{
						storedPoints.add(point.getDeviceAddress() + ";" + pointptl + ";"
								+ point.getBigClass() + ";" + point.getSmallClass() + ";" + imt);
					}
				}
				// Start 2 marks a full run in which every point is sent and numbered from the
				// beginning.
				Integer start = 2;
				// An incremental run needs a non-empty stored list, every stored string present in
				// the new list, and at least one extra point. Stored [a,b] and new [a,b,c] leave
				// points [c], with start one above the stored maximum. A changed encoding of any
				// stored point forces a full run. If the stored maximum is 1, start is again 2, so
				// the reset below runs too.
				if(points.containsAll(storedPoints) && storedPoints.size()>0 && points.size()>storedPoints.size()){
					points.removeAll(storedPoints);
					start = amDeviceMapper.selectMaxPoint(conId)+1;
				}
				// Before a full run, the device's network state is reset, the stored points for
				// conId are deleted, and the measure and task settings are cleared. Each "Y" in
				// taskSet becomes "N".
				if (start == 2) {
					amDeviceMapper.updateNetworkInit(conId);
					amrNwDeviceMapper.deleteByConId(conId);
					AmrConSet amrConSet = amrConSetMapper.selectByPrimaryKey(conId);
					if(amrConSet != null){
						amrConSet.setMeasureSet("N");
						amrConSet.setTaskSet(amrConSet.getTaskSet().replace("Y", "N"));
						amrConSetMapper.updateByPrimaryKeySelective(amrConSet);
					}
				}
				content.put("start", start);
				// Points are joined with "|", e.g. "A1;0|A2;1"; an empty list gives an empty
				// string.
				content.put("points", StringUtils.join(points.toArray(), "|"));
				content.put("param", srcContent.getString("nw_params"));

                // Type 22 needs the WS_RFN_PARAM row with code "1". If it is missing, the
                // exception comes before send0062 and before the AmrNw record is written.
                if("22".equals(type)){
                    SysDictionary dict = sysDictionaryMapper.selectByTableAndCode("WS_RFN_PARAM","1");
                    if(dict == null){
                        throw new InheExceptionBase(-10000, "sys_dictionary not exist WS_RFN_PARAM.");
                    }
                    JSONObject tasks = new JSONObject();
                    tasks.put("wsPsk", dict.getV1());
                    // v4 and v2 go out gzipped through ZipUtil, while v1 is sent as stored.
                    tasks.put("wsTask", ZipUtil.gzip(dict.getV4()));
                    tasks.put("wsMeterTask", ZipUtil.gzip(dict.getV2()));
                    content.put("tasks", tasks);
                }
				sendCmdProxy.send0062(content);
				// The stored times value is written back unchanged, while setContent has already
				// used times + 1 in the message id.
				Short times = 0;
				if(amrNw == null){
					amrNw = new AmrNw();
				}else{
					times = amrNw.getTimes();
				}
				amrNw.setConId(dev.getId());
				amrNw.setTimes(times);
				amrNw.setDeviceCode(dev.getDeviceAddress());
				amrNw.setDescription("-");
				amrNw.setServiceTypeCode(dev.getServiceTypeCode());
				amrNw.setDeviceId(dev.getDeviceID());
				amrNw.setNwParams(srcContent.getString("nw_params"));
				amrNw.setMeterModel("-");
				amrNw.setTmId("-");
				amrNw.setProgress(new BigDecimal(0));
				amrNw.setSupplier("-");
				// userCount counts all loaded points, even when only the new ones were sent.
				amrNw.setUserCount((short)amDevList.size());
				amrNw.setDeviceAddress(dev.getDeviceAddress());
				String ip = dev.getIp();
				// A null or blank IP is stored as "-".
				if(ip==null||"".equals(ip.trim())){
					ip="-";
				}
				amrNw.setIp(ip);
				amrNw.setPort(dev.getPort());
				amrNw.setLastHeartTime(new Date());
				amrNw.setOpResult("-");
				amrNw.setWsCode("RFN");
				amrNw.setCoperator("RFN");
				amrNw.setCdate(new Date());
				amrNw.setOpStartTime(new Date());
				amrNwMapper.insertSelective(amrNw);
			} else if ("7".equals(nwStatus)) {
				JSONObject params = new JSONObject();
				setContent(srcContent, params, amrNw);
				sendCmdProxy.send0063(params.getString("type"),addr);				
			}			
		}catch (Exception e) {
			logger.error("control process 0111 failed. " + msgBody.toString(),e);
		}
		logger.info("control process 0111 success:" + msgBody.toString());
		return "0";
	}
	
	/**
	 * Fills content with id "conId-times", a type code and a con object holding the device's
	 * address, password and device ID. The device is reloaded by addr and its template type by
	 * device id, and a missing one throws. times is the stored times plus 1, or 0 with no record,
	 * so times 3 gives "C9-4" for con id C9. For status other than "2" or "7" the type stays "00".
	 */
	private void setContent(JSONObject srcContent, JSONObject content, AmrNw amrNw) {
		String conId = srcContent.getString("id");
		String nwStatus = srcContent.getString("nw_status");
		String nwType = srcContent.getString("nw_type");
		String supplier = srcContent.getString("supplier");
		String addr = srcContent.getString("addr");
		AmrDeviceCom dev = amrDeviceComMapper.loadDeviceComEx(addr);
		if (dev==null){
			throw new InheExceptionBase(-10000, "The task cannot find.");
		}
		String tempType = amrNwMapper.selectTempTypeByConId(dev.getId());
		if (tempType == null){
			throw new InheExceptionBase(-10000, "The param_temp cannot find.");
		}
		Short times = 0;
		if(amrNw!=null){
			times = (short) (amrNw.getTimes() + 1);
		}
		content.put("id", conId + "-" + times);
		String type = "00";
		if ("2".equals(nwStatus)|| "7".equals(nwStatus)) {
			// Supplier "0" picks 11 when nwType is "01", otherwise 12 for template type "3" and 10
			// for any other. For example, nwType "02" with template type "3" gives "12". Suppliers
			// 14, 66 and 67 map to 21, 20 and 22, and any other supplier throws.
			if("0".equals(supplier)){
				if ("01".equals(nwType)) {
					type = "11";
				}else{
					if ("3".equals(tempType)) {
						type = "12";
					}else{
						type = "10";
					}
				}	
			}else if("14".equals(supplier)){
				type = "21";
			}else if("66".equals(supplier)){
				type = "20";
			}else if("67".equals(supplier)){
				type = "22";
			}else{
				throw new InheExceptionBase(-10000,"can not find supplier:"+ supplier +", task not running");
			}
		}

		content.put("type", type);
		JSONObject con = new JSONObject();
		con.put("addr", dev.getDeviceAddress());
		con.put("pwd", dev.getDevicePwd());
		con.put("dev", dev.getDeviceID());
		content.put("con", con);
		logger.info("network param content: " + content.toJSONString());
	}
	
	/**
	 * Splits on the delimiter, read as a regular expression by String.split, and then each part on
	 * ":". The first piece is the key and the second is the value, or "" when there is no colon.
	 * Later pieces are dropped and a repeated key keeps its last value. For example,
	 * "POINTPTL:1;X" gives {POINTPTL=1, X=""}.
	 */
	private Map<String, String> strToMap(String nw_params,String delimiter){
		Map<String, String> map = new HashMap<String, String>();
		String[] params = nw_params.split(delimiter);
		for (int i = 0; i < params.length; i++) {
			String[] temp = params[i].split(":");
			if(temp.length > 0){
				map.put(temp[0], temp.length<2?"":temp[1]);
			}
		}
		return map;
	}
	
	/**
	 * The code is a supplier base plus an offset. Phase 1 adds 1 to 8 and phase 3 adds 9 to 16 for
	 * POINTPTL 0, 1, 2, 10, 20, 21, 30 and 31 in that order. Supplier 0, phase 3, POINTPTL 10
	 * gives 24 + 12 = 36. An unknown supplier has base 0, and an unmatched phase or POINTPTL
	 * returns "0".
	 */
	private String getImt(String supplier,String phase,String pointptl){
		int phase1Base=0;
		int phase3Base=0;
		int result=0;
		if("0".equals(supplier)){
			phase1Base=16;
			phase3Base=24;
		}else if("1".equals(supplier)){
			phase1Base=40;
			phase3Base=40;
		}else if("14".equals(supplier)){
			phase1Base=56;
			phase3Base=56;
		}else if("2".equals(supplier)){
			phase1Base=72;
			phase3Base=72;
		}else if("66".equals(supplier)){
			phase1Base=88;
			phase3Base=88;
		}else if("67".equals(supplier)){
			phase1Base=104;
			phase3Base=104;
		}
		if("1".equals(phase)){
			if("0".equals(pointptl)){
				result = phase1Base+1;
			}else if("1".equals(pointptl)){
				result = phase1Base+2;
			}else if("2".equals(pointptl)){
				result = phase1Base+3;
			}else if("10".equals(pointptl)){
				result = phase1Base+4;
			}else if("20".equals(pointptl)){
				result = phase1Base+5;
			}else if("21".equals(pointptl)){
				result = phase1Base+6;
			}else if("30".equals(pointptl)){
				result = phase1Base+7;
			}else if("31".equals(pointptl)){
				result = phase1Base+8;
			}
		}else if("3".equals(phase)){
			if("0".equals(pointptl)){
				result = phase3Base+9;
			}else if("1".equals(pointptl)){
				result = phase3Base+10;
			}else if("2".equals(pointptl)){
				result = phase3Base+11;
			}else if("10".equals(pointptl)){
				result = phase3Base+12;
			}else if("20".equals(pointptl)){
				result = phase3Base+13;
			}else if("21".equals(pointptl)){
				result = phase3Base+14;
			}else if("30".equals(pointptl)){
				result = phase3Base+15;
			}else if("31".equals(pointptl)){
				result = phase3Base+16;
			}
		}
		
		return String.valueOf(result);
	}
}
