package com.zenrimex.cnportable
