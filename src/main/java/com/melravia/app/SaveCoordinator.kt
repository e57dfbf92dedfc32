/*
 * Coordinates saving and loading of game progress for one game: save RAM, auto, quick and manual
 * states, and protection snapshots of the running state. Each public operation holds the instance
 * lock and first checks for a recorded outcome under its operation id. It then moves the shared
 * transaction snapshot through PREFLIGHT, WRITING, VALIDATING and COMMITTING to a terminal phase,
 * and records the outcome with remember. createAsset copies the bytes and stamps them with size
 * and SHA-256, and isValid checks those stamps before any asset is written or applied. Loads and
 * restores capture the current state as a protection asset first, then call the caller's
 * applyState, and reapply the protection bytes if that fails.
 */
package com.melravia.app

import java.security.MessageDigest
import java.util.UUID

/**
 * clock stamps each asset. newId supplies default operation ids and also the random part of every
 * asset id, so both can be fixed in tests.
 */
class SaveCoordinator(private val gameId: String,private val coreBuild:CoreBuildIdentity,private val storage:SaveStoragePort,private val clock:()->Long=System::currentTimeMillis,private val newId:()->String={UUID.randomUUID().toString()}){
 // A blank gameId is rejected at construction, because isValid compares every asset's gameId
 // against this value.
 init{require(gameId.isNotBlank())}
 // Readable from other threads without the lock; only the synchronized operations and fail replace
 // it. A replayed operation returns before this is touched, so a replay leaves the snapshot of the
 // last real run in place.
 @Volatile var transaction=SaveTransactionSnapshot("none",SaveTransactionPhase.IDLE); private set
 // Finished operations by id, so a repeated operation id returns the earlier outcome instead of running again
 private val terminalResults=mutableMapOf<String,OperationState<*>>()
 // Empty arrays count as absent, and with both absent the call fails with SAVE_EMPTY. RAM goes
 // first: a notice that cannot be begun is tolerated (null), but a begun notice whose finish does
 // not return true fails the save as unconfirmed. The auto state is then staged, written, checked
 // and its notice finished, and it receives ramDurable. On an auto write failure, the message
 // depends on the RAM outcome. No RAM gives ramWrite null and ramDurable false, so the generic
 // auto message is used. RAM that is written and durable selects the "RAM saved, state failed"
 // text instead.
 @Synchronized fun saveSession(saveRam:ByteArray?,autoState:ByteArray?,operationId:String=newId()):OperationState<SaveCommitResult>{val ram=saveRam?.takeIf{it.isNotEmpty()};val auto=autoState?.takeIf{it.isNotEmpty()};replay<SaveCommitResult>(operationId)?.let{return it};transaction=SaveTransactionSnapshot(operationId,SaveTransactionPhase.PREFLIGHT);var stagedAuto:StoredSaveAsset?=null;var autoNotice:SavePersistenceAttempt?=null;if(ram==null&&auto==null)return fail(operationId,"SAVE_EMPTY","当前核心未提供可保存的进度");transaction=transaction.copy(phase=SaveTransactionPhase.WRITING);val ramWriteNotice=if(ram!=null)runCatching{storage.beginPersistenceAttempt(SavePersistenceNoticeKind.RAM,operationId,ram)}.getOrNull()else null;val ramWrite=ram?.let{storage.writeSaveRam(it)};if(ramWrite!=null&&!ramWrite.successful){ramWriteNotice?.let{runCatching{storage.finishPersistenceAttempt(it,false,"SAVE_RAM_WRITE_FAILED")}};return fail(operationId,"SAVE_RAM_WRITE_FAILED","游戏内存档保存失败",ramWrite.failure)};val ramDurable=ramWriteNotice?.let{runCatching{storage.finishPersistenceAttempt(it,true)}.getOrDefault(false)}?:false;if(ramWriteNotice!=null&&!ramDurable)return fail(operationId,"SAVE_RAM_READBACK_UNCONFIRMED",UiResourceText.get(R.string.save_failure_notice_pending,UiLanguage.CHINESE));if(auto!=null){stagedAuto=createAsset(SaveAssetKind.AUTO_STATE,auto,operationId=operationId);autoNotice=runCatching{storage.beginPersistenceAttempt(SavePersistenceNoticeKind.AUTO_STATE,operationId,auto,ramDurable)}.getOrNull();val result=storage.writeState(stagedAuto);if(!result.successful){autoNotice?.let{runCatching{storage.finishPersistenceAttempt(it,false,"AUTO_STATE_WRITE_FAILED")}};return fail(operationId,"AUTO_STATE_WRITE_FAILED",if(!ramDurable&&(ramWriteNotice!=null||ramWrite==null||!ramWrite.successful))"自动进度保存失败" else UiResourceText.get(R.string.save_ram_saved_state_failed,UiLanguage.CHINESE),result.failure)}};transaction=transaction.copy(phase=SaveTransactionPhase.VALIDATING,ref=stagedAuto?.ref);if(stagedAuto!=null&&!isValid(stagedAuto)){autoNotice?.let{runCatching{storage.finishPersistenceAttempt(it,false,"AUTO_STATE_VALIDATION_FAILED")}};return fail(operationId,"AUTO_STATE_VALIDATION_FAILED","自动进度校验失败")};autoNotice?.let{if(!runCatching{storage.finishPersistenceAttempt(it,true)}.getOrDefault(false))return fail(operationId,"AUTO_STATE_READBACK_UNCONFIRMED",UiResourceText.get(R.string.save_failure_notice_pending,UiLanguage.CHINESE))};transaction=transaction.copy(phase=SaveTransactionPhase.COMMITTING);val result=SaveCommitResult(ramWrite?.written==true,stagedAuto?.ref);transaction=transaction.copy(phase=SaveTransactionPhase.SUCCEEDED,ref=stagedAuto?.ref);return remember(OperationState.Succeeded(operationId,result))}
 // A kind other than QUICK_STATE or MANUAL_STATE throws before replay and is not recorded. Manual
 // states need a slot that ManualSaveSlotPolicy accepts, and quick states must have none.
 // Validation checks the in-memory asset that was just written, not a read-back copy.
 @Synchronized fun saveInstantState(kind:SaveAssetKind,state:ByteArray,slot:Int?=null,screenshotPng:ByteArray?=null,operationId:String=newId()):OperationState<SaveAssetRef>{require(kind==SaveAssetKind.QUICK_STATE||kind==SaveAssetKind.MANUAL_STATE);replay<SaveAssetRef>(operationId)?.let{return it};transaction=SaveTransactionSnapshot(operationId,SaveTransactionPhase.PREFLIGHT);if(state.isEmpty())return fail(operationId,"STATE_EMPTY",UiResourceText.get(R.string.ui_the_current_core_did_not_provide_a_save_state,UiLanguage.CHINESE));if(kind==SaveAssetKind.MANUAL_STATE&&slot==null)return fail(operationId,"STATE_SLOT_REQUIRED","手动进度缺少槽位");if(kind==SaveAssetKind.MANUAL_STATE&&(!ManualSaveSlotPolicy.isValid(requireNotNull(slot))))return fail(operationId,"STATE_SLOT_INVALID","手动进度槽位不可用");if(kind==SaveAssetKind.QUICK_STATE&&slot!=null)return fail(operationId,"STATE_SLOT_UNEXPECTED","快速进度不使用手动槽位");val asset=createAsset(kind,state,slot,operationId);transaction=transaction.copy(phase=SaveTransactionPhase.WRITING,ref=asset.ref);val result=storage.writeState(asset,screenshotPng);if(!result.successful)return fail(operationId,"STATE_WRITE_FAILED",UiResourceText.get(R.string.ui_could_not_save_state,UiLanguage.CHINESE),result.failure);transaction=transaction.copy(phase=SaveTransactionPhase.VALIDATING);if(!isValid(asset))return fail(operationId,"STATE_VALIDATION_FAILED",UiResourceText.get(R.string.ui_save_state_validation_failed,UiLanguage.CHINESE));transaction=transaction.copy(phase=SaveTransactionPhase.COMMITTING);transaction=transaction.copy(phase=SaveTransactionPhase.SUCCEEDED);return remember(OperationState.Succeeded(operationId,asset.ref))}

 // A null or empty state fails with only RETURN_TO_LIBRARY as its recovery action, so fail marks
 // that failure as not retryable. The trigger is stored on the asset ref.
 @Synchronized fun createProtection(state:ByteArray?,trigger:StateProtectionTrigger=StateProtectionTrigger.EXPLICIT,operationId:String=newId()):OperationState<SaveAssetRef>{replay<SaveAssetRef>(operationId)?.let{return it};transaction=SaveTransactionSnapshot(operationId,SaveTransactionPhase.PREFLIGHT);val source=state?.takeIf{it.isNotEmpty()}?:return fail(operationId,"PROTECTION_SOURCE_UNAVAILABLE","无法读取当前进度，未建立保护点",recoveryActions=listOf(RecoveryAction.RETURN_TO_LIBRARY));val asset=createAsset(SaveAssetKind.PROTECTION,source,operationId=operationId,protectionTrigger=trigger);transaction=transaction.copy(phase=SaveTransactionPhase.WRITING,ref=asset.ref);val result=storage.writeState(asset);if(!result.successful)return fail(operationId,"PROTECTION_WRITE_FAILED","进度保护失败",result.failure);transaction=transaction.copy(phase=SaveTransactionPhase.VALIDATING);if(!isValid(asset))return fail(operationId,"PROTECTION_VALIDATION_FAILED","进度保护校验失败");transaction=transaction.copy(phase=SaveTransactionPhase.COMMITTING);transaction=transaction.copy(phase=SaveTransactionPhase.SUCCEEDED);return remember(OperationState.Succeeded(operationId,asset.ref))}

 // Checks run in a fixed order before anything is written: slot rules, presence in storage, ref
 // kind and slot matching the request, integrity, core compatibility, then presence of a current
 // state. A target with a null coreBuild skips the compatibility check. If currentState is missing
 // the load is refused, since there would be nothing to roll back to.
 @Synchronized fun loadState(kind:SaveAssetKind,currentState:ByteArray?,slot:Int?=null,operationId:String=newId(),persistProtection:Boolean=true,applyState:(ByteArray)->Boolean):OperationState<StateLoadResult>{require(kind==SaveAssetKind.AUTO_STATE||kind==SaveAssetKind.QUICK_STATE||kind==SaveAssetKind.MANUAL_STATE);replay<StateLoadResult>(operationId)?.let{return it};transaction=SaveTransactionSnapshot(operationId,SaveTransactionPhase.PREFLIGHT);if(kind==SaveAssetKind.MANUAL_STATE&&slot==null)return fail(operationId,"STATE_SLOT_REQUIRED","手动进度缺少槽位");if(kind==SaveAssetKind.MANUAL_STATE&&(!ManualSaveSlotPolicy.isValid(requireNotNull(slot))))return fail(operationId,"STATE_SLOT_INVALID","手动进度槽位不可用");if(kind!=SaveAssetKind.MANUAL_STATE&&slot!=null)return fail(operationId,"STATE_SLOT_UNEXPECTED","该进度类型不使用手动槽位");val target=storage.readState(kind,slot)?:return fail(operationId,"STATE_NOT_FOUND",UiResourceText.get(R.string.ui_no_save_state_is_available,UiLanguage.CHINESE));if(target.ref.kind!=kind||target.ref.slot!=slot)return fail(operationId,"STATE_REFERENCE_MISMATCH",UiResourceText.get(R.string.ui_save_state_index_does_not_match_the_manifest,UiLanguage.CHINESE));if(!isValid(target))return fail(operationId,"STATE_CORRUPT",UiResourceText.get(R.string.ui_save_state_is_damaged_nothing_was_loaded,UiLanguage.CHINESE));val targetVersion=target.ref.coreBuild;if(targetVersion!=null&&!coreBuild.isStateCompatibleWith(targetVersion))return fail(operationId,"STATE_CORE_INCOMPATIBLE",UiResourceText.get(R.string.ui_save_state_is_incompatible_with_the_current_core_version,UiLanguage.CHINESE),recoveryActions=listOf(RecoveryAction.COLD_START));if(currentState==null||currentState.isEmpty())return fail(operationId,"PROTECTION_SOURCE_UNAVAILABLE",UiResourceText.get(R.string.ui_could_not_read_current_progress_state_loading_cancelled,UiLanguage.CHINESE),recoveryActions=listOf(RecoveryAction.RETURN_TO_LIBRARY));
 // The require above limits kind to the three listed values; the else branch only makes the when
 // exhaustive over the enum.
 val trigger=when(kind){SaveAssetKind.AUTO_STATE->StateProtectionTrigger.AUTO_LOAD;SaveAssetKind.QUICK_STATE->StateProtectionTrigger.QUICK_LOAD;SaveAssetKind.MANUAL_STATE->StateProtectionTrigger.MANUAL_LOAD;else->StateProtectionTrigger.EXPLICIT};
 // The protection records which kind and slot was being loaded. It is built even when it will not
 // be persisted, because its bytes are the rollback source below.
 val protection=createAsset(SaveAssetKind.PROTECTION,currentState,operationId=operationId,protectionTrigger=trigger,protectionSourceKind=kind,protectionSourceSlot=slot);
 // When persistence is requested, a failed write cancels the load before the target is applied.
 if(persistProtection){transaction=transaction.copy(phase=SaveTransactionPhase.WRITING,ref=protection.ref);val protectionWrite=storage.writeState(protection);if(!protectionWrite.successful)return fail(operationId,"PROTECTION_WRITE_FAILED","无法建立读取前保护点，已取消读取",protectionWrite.failure)}
 transaction=transaction.copy(phase=SaveTransactionPhase.VALIDATING,ref=target.ref);
 // A thrown exception from applyState is treated the same as a false return.
 val applied=runCatching{applyState(target.bytes)}.getOrDefault(false)
 if(!applied){
  // Rollback reapplies the captured current state. ROLLED_BACK means the game is back where it
  // was, and FAILED means the rollback could not be applied either.
  val restored=runCatching{applyState(protection.bytes)}.getOrDefault(false)
  val restoredPhase=if(restored)SaveTransactionPhase.ROLLED_BACK else SaveTransactionPhase.FAILED
  val code=if(restored)"STATE_APPLY_FAILED" else "STATE_ROLLBACK_FAILED"
  val message=if(restored)"读取失败，已恢复读取前进度" else "读取失败，保护点恢复也失败"
  // The failure is built here rather than through fail, so the phase stays ROLLED_BACK when
  // restoring worked. It is marked not retryable and offers RESTORE_PROTECTION and
  // RETURN_TO_LIBRARY.
  transaction=transaction.copy(phase=restoredPhase,
   failure=AppFailure(code,message,null,false,listOf(RecoveryAction.RESTORE_PROTECTION,RecoveryAction.RETURN_TO_LIBRARY)))
  return remember(OperationState.Failed(operationId,requireNotNull(transaction.failure)))
 }
 transaction=transaction.copy(phase=SaveTransactionPhase.COMMITTING)
 // The protection ref is reported only if it was written; with persistProtection false the caller
 // gets null.
 val result=StateLoadResult(target.ref,if(persistProtection)protection.ref else null)
 transaction=transaction.copy(phase=SaveTransactionPhase.SUCCEEDED)
 return remember(OperationState.Succeeded(operationId,result))
 }

 // The protection used is the first one storage lists. Before it is applied, the current state is
 // saved as a redo protection with trigger RESTORE_PROTECTION. That write always happens, and if
 // it fails the restore is cancelled with nothing applied.
 @Synchronized fun restoreLatestProtection(currentState:ByteArray?,operationId:String=newId(),applyState:(ByteArray)->Boolean):OperationState<StateLoadResult>{replay<StateLoadResult>(operationId)?.let{return it};transaction=SaveTransactionSnapshot(operationId,SaveTransactionPhase.PREFLIGHT);val protection=storage.protectionAssets().firstOrNull()?:return fail(operationId,"PROTECTION_NOT_FOUND","没有可恢复的读取前进度");if(!isValid(protection))return fail(operationId,"PROTECTION_CORRUPT","读取前保护点已损坏");val version=protection.ref.coreBuild;if(version!=null&&!coreBuild.isStateCompatibleWith(version))return fail(operationId,"PROTECTION_CORE_INCOMPATIBLE","读取前保护点与当前核心版本不兼容",recoveryActions=listOf(RecoveryAction.COLD_START));val source=currentState?.takeIf{it.isNotEmpty()}?:return fail(operationId,"PROTECTION_SOURCE_UNAVAILABLE","无法保护当前进度，已取消恢复",recoveryActions=listOf(RecoveryAction.RETURN_TO_LIBRARY));val redo=createAsset(SaveAssetKind.PROTECTION,source,operationId=operationId,protectionTrigger=StateProtectionTrigger.RESTORE_PROTECTION);transaction=transaction.copy(phase=SaveTransactionPhase.WRITING,ref=redo.ref);val redoWrite=storage.writeState(redo);if(!redoWrite.successful)return fail(operationId,"REDO_PROTECTION_WRITE_FAILED","无法建立恢复前保护点，已取消恢复",redoWrite.failure);
 transaction=transaction.copy(phase=SaveTransactionPhase.VALIDATING,ref=protection.ref);
 // As in loadState, an exception from applyState counts as failure.
 val applied=runCatching{applyState(protection.bytes)}.getOrDefault(false)
 if(!applied){
  // On failure the redo snapshot is reapplied, returning the game to its state before the restore
  // was attempted.
  val restored=runCatching{applyState(redo.bytes)}.getOrDefault(false)
  val restoredPhase=if(restored)SaveTransactionPhase.ROLLED_BACK else SaveTransactionPhase.FAILED
  val code=if(restored)"PROTECTION_APPLY_FAILED" else "PROTECTION_ROLLBACK_FAILED"
  val message=if(restored)"恢复失败，已回到恢复前进度" else "恢复失败，恢复前保护点也无法应用"
  transaction=transaction.copy(phase=restoredPhase,
   failure=AppFailure(code,message,recoveryActions=listOf(RecoveryAction.RETURN_TO_LIBRARY)))
  return remember(OperationState.Failed(operationId,requireNotNull(transaction.failure)))
 }
 transaction=transaction.copy(phase=SaveTransactionPhase.COMMITTING);
 // The result names the protection that was applied as the loaded ref and the redo snapshot as the
 // new protection.
 val result=StateLoadResult(protection.ref,redo.ref);transaction=transaction.copy(phase=SaveTransactionPhase.SUCCEEDED);return remember(OperationState.Succeeded(operationId,result))}

 // Runs the same checks as restoreLatestProtection on the first listed protection but writes
 // nothing and leaves transaction and the replay map untouched. It does not look at the current
 // state, so Available does not guarantee that a restore will proceed.
 @Synchronized fun inspectLatestProtection():StateProtectionInspection{val protection=storage.protectionAssets().firstOrNull()?:return StateProtectionInspection.Unavailable("PROTECTION_NOT_FOUND","没有可恢复的读取前进度");if(!isValid(protection))return StateProtectionInspection.Unavailable("PROTECTION_CORRUPT","最近的读取前保护点已损坏");protection.ref.coreBuild?.let{if(!coreBuild.isStateCompatibleWith(it))return StateProtectionInspection.Unavailable("PROTECTION_CORE_INCOMPATIBLE","最近的读取前保护点与当前核心版本不兼容")};return StateProtectionInspection.Available(protection.ref)}

 // The bytes are copied so later changes to the caller's array cannot invalidate the stored size
 // and checksum. Ids take the form "<kind lowercase>-<stamp>-<newId>", for example
 // "quick_state-1234-abc". SAVE_RAM and BACKUP assets get no coreBuild, so compatibility checks
 // skip them.
 private fun createAsset(kind:SaveAssetKind,bytes:ByteArray,slot:Int?=null,operationId:String,protectionTrigger:StateProtectionTrigger?=null,protectionSourceKind:SaveAssetKind?=null,protectionSourceSlot:Int?=null):StoredSaveAsset{val stamp=clock();val complete=bytes.copyOf();val ref=SaveAssetRef("${kind.name.lowercase()}-$stamp-${newId()}",kind,gameId,if(kind==SaveAssetKind.SAVE_RAM||kind==SaveAssetKind.BACKUP)null else coreBuild,stamp,complete.size,sha256(complete),slot=slot,sourceOperationId=operationId,protectionTrigger=protectionTrigger,protectionSourceKind=protectionSourceKind,protectionSourceSlot=protectionSourceSlot);return StoredSaveAsset(ref,complete)}
 // The checksum comparison ignores case, so lowercase hex from storage still matches the uppercase
 // output of sha256.
 private fun isValid(asset:StoredSaveAsset):Boolean=asset.bytes.isNotEmpty()&&asset.ref.gameId==gameId&&asset.ref.byteSize==asset.bytes.size&&asset.ref.checksumSha256.equals(sha256(asset.bytes),true)
 // Generic types are erased, so the cast only checks that the entry is an OperationState. Failed
 // outcomes are recorded too, so retrying a failed operation needs a new operation id.
 @Suppress("UNCHECKED_CAST") private fun <T> replay(operationId:String):OperationState<T>?=terminalResults[operationId] as? OperationState<T>
 // mutableMapOf keeps insertion order, so keys.first() is the oldest entry. With 32 entries
 // stored, adding a 33rd evicts the oldest one.
 private fun <T> remember(result:OperationState<T>):OperationState<T>{terminalResults[result.operationId]=result;while(terminalResults.size>MAX_REPLAY_RESULTS)terminalResults.remove(terminalResults.keys.first());return result}
 // The error is kept only as "SimpleName: message" text. The failure is retryable exactly when
 // RETRY is among the recovery actions, which is the default list.
 private fun fail(operationId:String,code:String,message:String,error:Throwable?=null,recoveryActions:List<RecoveryAction> =listOf(RecoveryAction.RETRY)):OperationState<Nothing>{val failure=AppFailure(code,message,error?.let{"${it.javaClass.simpleName}: ${it.message}"},recoveryActions.contains(RecoveryAction.RETRY),recoveryActions);transaction=transaction.copy(phase=SaveTransactionPhase.FAILED,failure=failure);return remember(OperationState.Failed(operationId,failure))}
 // Hex digits are uppercase, two per byte, so every checksum is 64 characters long.
 companion object{private const val MAX_REPLAY_RESULTS=32;fun sha256(bytes:ByteArray):String=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02X".format(it)}}
}
