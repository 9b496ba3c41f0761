/*
 * Bundles an AccessGroup list with a nextAcGroupId string; both are required.
 */
package com.ixdavo.cloud.network.entity.response

data class ProjectConfig(val accessGroup: List<AccessGroup>, val nextAcGroupId: String)
