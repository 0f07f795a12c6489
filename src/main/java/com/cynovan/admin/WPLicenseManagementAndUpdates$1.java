package com.cynovan.admin;
