// Stand-in for ARouter's SerializationService (arouter-api, not served): the service type the $$ARouter$$Autowired
// files look up; no object extras are parsed in this app, so it has no members.
package com.alibaba.android.arouter.facade.service;

public interface SerializationService {
}
