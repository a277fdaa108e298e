package com.eltelor.common.dtd;

/**
 * Anchors the DTD resources beside it, result.dtd among them: the DTD of the result documents
 * that query servers send back.
 */
public class DTD
{
}
